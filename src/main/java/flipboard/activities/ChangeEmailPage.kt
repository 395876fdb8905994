/*
 * Lets the signed-in user change the email on their flipboard account by entering a new address
 * and their password. Per-field watchers set error messages, and a shared watcher enables the
 * submit button only when both fields are non-blank and error-free. A click or the keyboard
 * Done/Enter action calls submitEmailChange, which sends updateAccount off the main thread. On
 * success the account is refreshed and the new address may be passed to a credential helper before
 * the activity finishes; on failure a dialog is shown.
 */
package flipboard.activities

import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import androidx.core.content.ContextCompat
import signin.SsoSignIn
import sso.CredentialHelper
import util.CollectionUtil
import util.ScreenUtil
import rxutil.LoggingSingleObserver

class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.Page {
    override val title: String = activity.getString(R.string.change_email)
    override val pageKey = "change_email"
    override val rootView: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    private val currentEmailView: TextView
    private val newEmailLayout: TextInputLayout
    private val newEmailInput: TextView
    private val passwordLayout: TextInputLayout
    private val passwordInput: TextView
    private val submitButton: IconButton

    private val grayColor = ContextCompat.getColor(activity, R.color.gray_medium)
    private val redColor = ContextCompat.getColor(activity, R.color.brand_red)
    private val whiteColor = ContextCompat.getColor(activity, R.color.white)
    private val white30Color = ContextCompat.getColor(activity, R.color.white_30)

    /**
     * Holds CredentialHelper only when SsoSignIn reports "google" sign-in as available, otherwise
     * null; every credential step below, including forwarding in onActivityResult, is skipped when
     * it is null.
     */
    private val accountHelper = if (SsoSignIn.isAvailable(activity, "google")) CredentialHelper else null
    private val currentEmail: String?

    init {
        currentEmailView = rootView.findViewById(R.id.change_email_current)
        newEmailLayout = rootView.findViewById(R.id.change_email_new_input_layout)
        newEmailInput = rootView.findViewById(R.id.change_email_new)
        passwordLayout = rootView.findViewById(R.id.change_email_password_input_layout)
        passwordInput = rootView.findViewById(R.id.change_email_password)
        submitButton = rootView.findViewById(R.id.change_email_button)

        // Read once at construction and never refreshed: it fills the read-only field, rejects a
        // new address equal to it, and is the address looked up with the credential helper after a
        // successful change.
        currentEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

        currentEmailView.text = currentEmail

        val reasonRequired: String = activity.getString(R.string.fl_account_reason_required)
        val reasonInvalidEmail: String = activity.getString(R.string.fl_account_reason_invalid_email)
        // Rules are tried in order and the first match sets the message: blank text gives the
        // required message, text not matching the platform email pattern gives the invalid
        // message, and so does text equal to currentEmail, so retyping the current address exactly
        // is rejected even though it is well formed.
        newEmailInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                newEmailLayout.error = when {
                    value.isBlank() -> reasonRequired
                    !android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches() -> reasonInvalidEmail
                    value == currentEmail -> reasonInvalidEmail
                    else -> null
                }
            }
        })
        // The password is only checked for being non-blank; no length or format rule applies on
        // this page.
        passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                passwordLayout.error = if (value.isBlank()) reasonRequired else null
            }
        })

        // Added after the validators, so on each change the errors it reads already reflect the
        // new text; the blank checks keep the button off while a never-edited field still has no
        // error.
        val textChangeWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val nonBlank = !newEmailInput.text.isBlank() && !passwordInput.text.isBlank()
                val noErrors = newEmailLayout.error == null && passwordLayout.error == null
                setSubmitEnabled(nonBlank && noErrors)
            }
        }
        newEmailInput.addTextChangedListener(textChangeWatcher)
        passwordInput.addTextChangedListener(textChangeWatcher)

        // Submits only for the Done action or an Enter key event, and only under the same
        // conditions that enable the button; returning false otherwise leaves the action to
        // default editor handling.
        val onEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            val nonBlank = !newEmailInput.text.isBlank() && !passwordInput.text.isBlank()
            val noErrors = newEmailLayout.error == null && passwordLayout.error == null
            val submit = nonBlank && noErrors && (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER)
            if (submit) {
                submitEmailChange()
            }
            submit
        }
        newEmailInput.setOnEditorActionListener(onEditorActionListener)
        passwordInput.setOnEditorActionListener(onEditorActionListener)
        submitButton.setOnClickListener {
            submitEmailChange()
        }

        // Watchers fire only on edits, so the button must start disabled until both fields are
        // validly filled.
        setSubmitEnabled(false)
    }

    private fun submitEmailChange() {
        if (!submitButton.isClickable) {
            return
        }
        ScreenUtil.hideKeyboard(activity)
        submitButton.showProgress(activity.getString(R.string.updating_account))
        val password = passwordInput.text.toString()
        // Subscribed on an IO thread with the result delivered on the main thread, so the
        // callbacks can touch views and finish the activity.
        util.CollectionUtil.observeOnMain(util.CollectionUtil.subscribeOnIo(
                FlipboardManager.instance.flapClient.getFlapService()
                        .updateAccount(newEmailInput.text.toString(), password)))
                .doOnNext {
                    if (it.success) { // email change succeeded
                        val accountManager = FlipboardManager.instance.user
                        val services = it.myServices
                        // The reply's services replace the stored ones first, so the email read
                        // next is the server's new value rather than currentEmail.
                        accountManager.updateServices(services)
                        val newEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

                        // Credential handling needs a helper plus a non-blank old and new address,
                        // else the activity finishes at once; the helper checks for the old
                        // address and, only if found, requests verification of the new one with
                        // the entered password, finishing when that completes.
                        if (accountHelper != null && currentEmail != null && !currentEmail.isBlank() &&
                                newEmail != null && !newEmail.isBlank()) {
                            accountHelper.verifyAccount(activity, currentEmail) { found ->
                                if (found) { // request verification
                                    accountHelper.requestVerification(activity, newEmail, password, 3000) { activity.finish() }
                                } else {
                                    activity.finish()
                                }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        // No connection overrides anything the server said; otherwise a null or
                        // blank server message falls back to the generic update-failed text, and a
                        // real message is shown as is.
                        var error = it.errormessage
                        if (!FlipboardManager.instance.networkManager.isConnected()) {
                            error = activity.getString(R.string.network_not_available)
                        } else if (error == null || error.isBlank()) {
                            error = activity.getString(R.string.updateaccount_failed_title)
                        }
                        activity.dialogHelper.showFailure(error)
                        submitButton.hideProgress()
                    }
                }
                .doOnError {
                    // A thrown error has no server message, so only the connection check picks
                    // between the two fixed texts; hiding progress lets the user retry.
                    activity.dialogHelper.showFailure(
                            if (!FlipboardManager.instance.networkManager.isConnected()) activity.getString(R.string.network_not_available)
                            else activity.getString(R.string.updateaccount_failed_title))
                    submitButton.hideProgress()
                }
                .subscribe(LoggingSingleObserver())
    }

    /**
     * Sets enabled together with the colors resolved at construction: white on the red tint when
     * on, white_30 on the gray tint when off.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(whiteColor)
            submitButton.setBackgroundTintColor(redColor)
        } else {
            submitButton.setTextColor(white30Color)
            submitButton.setBackgroundTintColor(grayColor)
        }
    }

    /**
     * Passes request code and data to the credential helper, ignoring resultCode; nothing happens
     * without a helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        accountHelper?.handleActivityResult(requestCode, data)
    }
}
