package com.flipboard.commentary

import mentions.Mention

/**
 * ID selector for mention list - just returns the mention ID.
 */
internal object MentionIdSelector : (Mention) -> Any {
    /**
     * Returns the mention's id unchanged, with no conversion or fallback.
     */
    override fun invoke(it: Mention) = it.id
}
