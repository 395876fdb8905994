/*
 * Lets the user edit the name, username, bio and avatar of their "flipboard" account and switch
 * profile privacy. onCreate fills the fields from that account and wires every field change to
 * updateSaveButtonState, which runs the name and bio length checks plus the username input's own
 * validity to enable or grey out the save button. Saving sends the trimmed values and the avatar
 * path through FlipboardManager.updateUserDetails on an IO thread behind a progress dialog;
 * success dismisses the dialog and finishes, failure dismisses it and shows a message. The privacy
 * switch is not part of saving: each change goes through a confirmation dialog from
 * ServiceDialogs.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindInteger
import flipboard.gui.bindView
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import rxutil.LoggingSingleObserver
import torrilia.openUrl
import util.CollectionUtil

class UpdateAccountActivity : FlipboardActivity() {
    /**
     * Set in onCreate only after the account is found; saveAccount reads the avatar path from it.
     */
    private lateinit var avatarChooserComponent: AvatarChooserComponent

    private val nameEditText by bindView<EditText>(R.id.update_account_name_edit_text)
    private val usernameEditText by bindView<EditText>(R.id.update_account_username_edit_text)
    private val bioEditText by bindView<EditText>(R.id.update_account_bio_edit_text)
    private val nameTextInput by bindView<TextInputLayout>(R.id.update_account_name_text_input)
    private val usernameTextInput by bindView<UsernameTextInput>(R.id.update_account_username_text_input)
    private val bioTextInput by bindView<TextInputLayout>(R.id.update_account_bio_text_input)
    private val privateToggleContainer by bindView<View>(R.id.update_account_toggle_private_container)
    private val privateToggleSwitch by bindView<CompoundButton>(R.id.update_account_toggle_private)
    private val actionBarButton by bindView<TextView>(R.id.update_button)

    /**
     * Upper limits for the name and bio lengths, read from integer resources.
     */
    private val userFullNameMaxLength by bindInteger(R.integer.user_full_name_max_length)
    private val userBioMaxLength by bindInteger(R.integer.user_bio_max_length)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing after super.onCreate, the screen is not built.
        if (isFinishing) return
        setContentView(R.layout.updateaccount)

        privateToggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPrivateToggleChanged(buttonView, isChecked)
        }
        actionBarButton.setOnClickListener { onSaveClicked(it) }
        privateToggleContainer.setOnClickListener { onToggleRowClicked(it) }

        // Populate UI with current user values
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        // Without a "flipboard" account there is nothing to edit, so the screen closes at once.
        if (account == null) {
            finish()
            return
        }

        val avatarSubtitle = findViewById<View>(R.id.update_account_avatar_subtitle) as TextView
        // Underlines the subtitle text through its paint.
        avatarSubtitle.paint?.isUnderlineText = true

        val avatarButton = findViewById<View>(R.id.update_account_avatar) as ImageView
        // The chooser gets updateSaveButtonState as its callback, so avatar changes also refresh
        // the save button.
        avatarChooserComponent = AvatarChooserComponent(this, avatarButton) { updateSaveButtonState() }

        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(account.getUsername())
        // Username validity is kept by UsernameTextInput itself; its state-change callback re-runs
        // the button check, which reads hasValidInput.
        usernameTextInput.setOnStateChanged { updateSaveButtonState() }

        bioEditText.setText(account.bio)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile

        findViewById<View>(R.id.update_account_more)
            .setOnClickListener { onHelpClicked(it) }
    }

    /**
     * Returns whether the currently entered user full name is valid
     */
    private fun validateName(): Boolean {
        // Besides returning a result, each call sets or clears the field's error text: length 0
        // gives "required", above userFullNameMaxLength gives "too long", and anything else clears
        // the error.
        val length = nameEditText.text.length
        val valid: Boolean
        if (length == 0) {
            nameTextInput.error = getString(R.string.fl_account_reason_required)
            valid = false
        } else if (length > userFullNameMaxLength) {
            nameTextInput.error = getString(R.string.fl_account_reason_too_long)
            valid = false
        } else {
            nameTextInput.error = null
            valid = true
        }
        return valid
    }

    /**
     * Returns whether the currently entered user bio is valid
     */
    private fun validateBio(): Boolean {
        val length = bioEditText.text.length
        val valid: Boolean
        // An empty bio is allowed; only a length above userBioMaxLength is an error.
        if (length > userBioMaxLength) {
            bioTextInput.error = getString(R.string.fl_account_reason_too_long)
            valid = false
        } else {
            bioTextInput.error = null
            valid = true
        }
        return valid
    }

    fun updateSaveButtonState() {
        // && stops at the first false, so when the name fails, validateBio is not run and the
        // bio's error text is left as it was.
        val isValidState = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.setEnabled(isValidState)
        // Enabled buttons take the theme's primary text color; disabled ones take the fixed light
        // gray.
        val buttonTextColor = if (isValidState) {
            CollectionUtil.resolveThemeColor(this, R.attr.textPrimary)
        } else {
            CollectionUtil.resolveColor(this, R.color.text_lightgray)
        }
        actionBarButton.setTextColor(buttonTextColor)
    }

    override fun getScreenName(): String {
        return "account_update"
    }

    private fun onPrivateToggleChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Hands the confirmation three callbacks: one disables the row and switch, one enables
        // them again, and one flips the switch; when each runs is decided inside ServiceDialogs.
        ServiceDialogs.confirmAccountPrivacyChange(
            this,
            isChecked,
            {
                privateToggleContainer.setEnabled(false)
                privateToggleSwitch.setEnabled(false)
            },
            {
                privateToggleContainer.setEnabled(true)
                privateToggleSwitch.setEnabled(true)
            },
            {
                privateToggleSwitch.toggle()
            },
        )
    }

    // Button handlers

    private fun onSaveClicked(view: View) {
        saveAccount()
    }

    private fun onToggleRowClicked(view: View) {
        // toggle() changes the checked state, which fires the switch's checked-change listener, so
        // tapping the row works like tapping the switch.
        privateToggleSwitch.toggle()
    }

    private fun onHelpClicked(view: View) {
        // The help URL comes from the remote config and is localized before it is opened.
        val url = FlipboardManager.instance.getLocalizedUrl(ConfigManager.getConfig().accountHelpURLString)
        openUrl(this, null, url, "profile")
    }

    private fun saveAccount() {
        // In read-only mode a save does nothing: no dialog and no request.
        if (FlipboardManager.instance.isReadOnly) {
            return
        }

        // Values are trimmed before sending, so leading and trailing spaces never reach the
        // server.
        val fullName = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val iconHost = avatarChooserComponent.getAvatarPath()
        val progressDialog = progressDialogBuilder().setMessage(R.string.updating_account)
        // Cancelling the progress dialog only dismisses it.
        progressDialog.setOnCancelListener { onProgressCancelled(it) }
        showDialog(progressDialog)

        // The request runs on the IO scheduler and its results come back on the main thread;
        // doOnNext finishes the screen and doOnError reports the failure, and the lifecycle
        // binding ties the stream to this activity's lifecycle.
        FlipboardManager.instance.updateUserDetails(fullName, iconHost, bio, username)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { applyAccountUpdate() }
            .doOnError {
                dismissProgressDialog()
                // A lost connection gets the network message; any other error gets the generic
                // update-failed text.
                val message =
                    if (FlipboardManager.instance.networkManager.isConnected()) getString(R.string.updateaccount_failed_title) else getString(
                        R.string.network_not_available
                    )
                // The activity stays open after a failure, so the user can edit and save again.
                dialogHelper.showFailure(message)
            }.compose(lifecycleBinder.bindToLifecycle()).subscribe(LoggingSingleObserver())
    }

    private fun onProgressCancelled(dialogInterface: DialogInterface) {
        // Dismisses the dialog without ending the activity.
        dismissDialogSafely(dialogInterface)
    }

    private fun applyAccountUpdate() {
        // The user's accounts are already those of flap's answer (updateUserDetails), new values included.
        // The dialog is dismissed before finish() so it is not left attached to a finishing
        // activity.
        dismissProgressDialog()
        finish()
    }
}
