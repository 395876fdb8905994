package prompts

import flipboard.activities.FlipboardActivity
import flipboard.util.FlipLog

/**
 * The prompts a screen may show as the user reads (the in-app messages). They come with the in-app
 * messages; until then a screen's ask only logs.
 */
object PromptManager {
    private val log = FlipLog.create("prompts")

    @JvmStatic
    fun maybeShowPrompt(activity: FlipboardActivity) {
        log.d { "no prompt for ${activity.screenName}" }
    }
}
