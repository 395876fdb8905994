/*
 * Builds the sign-up notice from a format string that takes the localized terms and privacy
 * labels. It then turns each label into a link that opens the config's URL for that page,
 * localized, with the caller's navFrom.
 */
@file:JvmName("TosAndPrivacyText")

package flipboard.gui.section

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import torrilia.openUrl

/** Shows the sign-up notice on [textView]: the terms of use and the privacy policy, each a link to its page. */
fun setTosAndPrivacyText(textView: TextView, navFrom: String?) {
    val context = textView.context
    val terms = context.getString(R.string.terms_of_use)
    val privacy = context.getString(R.string.privacy_policy)
    val text = SpannableString(context.getString(R.string.tos_and_privacy_format, terms, privacy))
    val config = ConfigManager.getConfig()
    // indexOf finds the first place each label appears in the formatted text, and the span covers
    // that many characters.
    listOf(terms to config.termsOfUseURLString, privacy to config.privacyPolicyURLString).forEach { (label, url) ->
        val start = text.indexOf(label)
        text.setSpan(object : ClickableSpan() {
            // The cast requires the text view's context to be an Activity.
            override fun onClick(widget: View) = openUrl(widget.context as Activity, null, FlipboardManager.instance.getLocalizedUrl(url), navFrom)
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    textView.text = text
    // Without LinkMovementMethod, taps never reach the ClickableSpans.
    textView.movementMethod = LinkMovementMethod.getInstance()
}
