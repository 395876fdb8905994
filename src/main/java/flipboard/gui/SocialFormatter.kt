/*
 * Builds user-facing login and error messages for social actions by filling format strings with a
 * service's display name.
 */
package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.model.ConfigService

/** The messages of social actions on a service, with the service's name in them. */
object SocialFormatter {
    /**
     * The service's name, or its id when name is null.
     */
    private val ConfigService.displayName: String
        get() = name ?: id

    fun shareLoginMessage(context: Context, service: ConfigService): String = context.getString(R.string.login_alert_share_msg_format, service.displayName)

    fun likeLoginMessage(context: Context, service: ConfigService): String = context.getString(R.string.login_alert_like_msg_format, service.displayName)

    /**
     * liked true picks the like error text, false the unlike one.
     */
    fun likeErrorMessage(context: Context, service: ConfigService, liked: Boolean): String =
        context.getString(if (liked) R.string.like_error_format else R.string.unlike_error_format, service.displayName)

    fun shareErrorMessage(context: Context, service: ConfigService): String = context.getString(R.string.share_error_format, service.displayName)
}
