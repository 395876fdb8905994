package search

import flipboard.service.config

object SearchMoreTopics {
    /** Home points to the search for more topics, unless the config turns it off. */
    @JvmStatic
    fun isEnabled(): Boolean = !config.disableSearchMoreTopics
}
