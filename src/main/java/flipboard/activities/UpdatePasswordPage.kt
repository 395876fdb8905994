/*
 * Lets the signed-in user replace their password by entering the current one and a new one.
 * Watchers mark the current password as required and the new one as required and at least
 * config.passwordMinLength long, and a shared watcher enables submit only when both are non-blank
 * and error-free. A click or the Done/Enter action calls submitPasswordChange, which sends
 * changePassword off the main thread. On success the new password may be handed to a credential
 * helper before the activity finishes; on failure a dialog is shown and the button is restored.
 */
package flipboard.activities

import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.config
import flipboard.service.FlipboardManager
import androidx.core.content.ContextCompat
import signin.SsoSignIn
import sso.CredentialHelper
import util.CollectionUtil
import util.ScreenUtil
import rxutil.LoggingSingleObserver

class UpdatePasswordPage(private val activity: FlipboardActivity) : GenericActivity.Page {
    override val title = activity.getString(R.string.update_password)
    override val pageKey = "update_password"
    override val rootView: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

    private val existingPasswordLayout: TextInputLayout
    private val existingPasswordInput: EditText
    private val newPasswordLayout: TextInputLayout
    private val newPasswordInput: EditText
    private val submitButton: IconButton

    private val grayColor = ContextCompat.getColor(activity, R.color.gray_medium)
    private val redColor = ContextCompat.getColor(activity, R.color.brand_red)
    private val whiteColor = ContextCompat.getColor(activity, R.color.white)
    private val white30Color = ContextCompat.getColor(activity, R.color.white_30)

    /**
     * Null unless SsoSignIn reports "google" sign-in available; when null, success finishes the
     * activity at once and onActivityResult does nothing.
     */
    private val accountHelper = if (SsoSignIn.isAvailable(activity, "google")) CredentialHelper else null

    init {
        existingPasswordLayout = rootView.findViewById(R.id.update_password_existing_input_layout)
        existingPasswordInput = rootView.findViewById(R.id.update_password_existing)
        newPasswordLayout = rootView.findViewById(R.id.update_password_new_input_layout)
        newPasswordInput = rootView.findViewById(R.id.update_password_new)
        submitButton = rootView.findViewById(R.id.update_password_button)

        val reasonRequired: String = activity.getString(R.string.fl_account_reason_required)
        existingPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                existingPasswordLayout.error = if (value.isBlank()) reasonRequired else null
            }
        })
        // Formatted once with the minimum length, so the message shows the value config held when
        // the page was built, while the check below reads config on every change.
        val reasonInvalidPassword: String = activity.getString(
                R.string.password_minimum_length_info_format,
                config.passwordMinLength)
        newPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                // Blank is tested before length, so whitespace-only input gets the required
                // message; if passwordMinLength were 8, a 5-character entry would get the length
                // message and an 8-character one none.
                newPasswordLayout.error = when {
                    value.isBlank() -> reasonRequired
                    value.length < config.passwordMinLength -> reasonInvalidPassword
                    else -> null
                }
            }
        })

        // Added after both validators, so the errors it reads already match the new text; the
        // blank checks keep the button disabled while a never-edited field still has no error.
        val textChangeWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val existingPassword = !existingPasswordInput.text.isBlank()
                val newPassword = !newPasswordInput.text.isBlank()
                val noError = existingPasswordLayout.error == null && newPasswordLayout.error == null
                setSubmitEnabled(existingPassword && newPassword && noError)
            }
        }
        existingPasswordInput.addTextChangedListener(textChangeWatcher)
        newPasswordInput.addTextChangedListener(textChangeWatcher)
        // Unlike the button state, this check skips the blank tests, so Done on an untouched field
        // can reach submitPasswordChange, where the isEnabled gate stops it because the button
        // starts disabled; returning false leaves other actions to default handling.
        val onEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            val submit = (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingPasswordLayout.error == null && newPasswordLayout.error == null
            if (submit) {
                submitPasswordChange()
            }
            submit
        }
        existingPasswordInput.setOnEditorActionListener(onEditorActionListener)
        newPasswordInput.setOnEditorActionListener(onEditorActionListener)
        submitButton.setOnClickListener {
            submitPasswordChange()
        }

        setSubmitEnabled(false)
    }

    private fun submitPasswordChange() {
        // Both the editor action and the click come through here. A submission is dropped while
        // the button reports itself not enabled or not clickable.
        if (!submitButton.isEnabled || !submitButton.isClickable) {
            return
        }
        submitButton.showProgress(activity.getString(R.string.updating_account))
        val password = newPasswordInput.text.toString()
        // Subscribed on an IO thread with results observed on the main thread, so the callbacks
        // can update views and finish the activity.
        util.CollectionUtil.observeOnMain(util.CollectionUtil.subscribeOnIo(
                FlipboardManager.instance.flapClient.getFlapService()
                        .changePassword(existingPasswordInput.text.toString(), password)))
                .doOnNext {
                    if (it.success) {
                        // The keyboard is hidden only after success; on failure it stays up so the
                        // user can correct the fields.
                        ScreenUtil.hideKeyboard(activity)

                        val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")
                        val screenName = flipboardAccount?.screenName

                        // Without an account, a screen name or a helper, the activity just
                        // finishes; otherwise the helper looks up the screen name, and the sign-in
                        // name sent with the new password is that screen name when found and the
                        // account's email when not.
                        if (flipboardAccount != null && screenName != null && accountHelper != null) {
                            // use the screen name or the e-mail address, depending on the helper's lookup
                            accountHelper.verifyAccount(activity, screenName) {found ->
                                val signInUsername = if (found) flipboardAccount.screenName else flipboardAccount.email
                                accountHelper.requestVerification(activity, signInUsername!!, password, 129) { activity.finish() }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        // No connection outranks the server's message, and a null or blank message
                        // falls back to the generic update-failed text.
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
                    // Errors carry no server message, so only the connection check picks the text;
                    // hiding progress lets the user try again.
                    activity.dialogHelper.showFailure(
                            if (!FlipboardManager.instance.networkManager.isConnected()) activity.getString(R.string.network_not_available)
                            else activity.getString(R.string.updateaccount_failed_title))
                    submitButton.hideProgress()
                }
                .subscribe(LoggingSingleObserver())
    }

    /**
     * Sets enabled together with the colors resolved at construction, white on red when on and
     * white_30 on gray when off; submitPasswordChange relies on this enabled flag.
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
     * Forwards request code and data to the helper, ignoring resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        accountHelper?.handleActivityResult(requestCode, data)
    }
}
