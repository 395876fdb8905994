package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider

import com.flipboard.branch.BranchProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import util.CollectionUtil
import util.ScreenUtil
import util.StringFormatter

import flipboard.core.R
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameRules
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindView
import flipboard.gui.section.setTosAndPrivacyText
import flipboard.gui.FeedbackToast
import flipboard.model.UserInfo
import flipboard.service.ConfigManager
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import onboarding.AccountLoginResult
import onboarding.ExistingAccountLogin
import onboarding.NewAccountLogin
import onboarding.OnboardingFlow

import rxutil.LoggingSingleObserver

import sso.CredentialHelper
import sso.LoginHelper
import sso.SsoListener

import torrilia.AccountCreationTracker
import torrilia.AccountHelper
import torrilia.LoginUsage
import torrilia.openUrl
import ui.setTitleText

import java.util.regex.Pattern

/**
 * Contains UI to login or signup.
 */
class AccountLoginActivity : AccountLoginActivityBase(), AccountHelper.SignInListener, SsoListener {
    /**
     * This is the same view as viewFlipper. This reference is the one slid in on start and slid
     * out in finish().
     */
    private val contentLayout: View by bindView(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper by bindView(R.id.account_login_viewflipper)
    private val skipButton: View by bindView(R.id.account_login_buttons_skip)
    private val buttonsHeaderTextView: TextView by bindView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.account_login_email_button)
    private val googleSsoButton: View by bindView(R.id.account_login_google_button)
    private val facebookSsoButton: View by bindView(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bindView(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bindView(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bindView(
        R.id.account_login_tos_and_privacy_policy
    )
    private val emailButtonLoginLink: TextView by bindView(
        R.id.account_login_email_button_login_link
    )
    private val emailHeaderTextView: TextView by bindView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.account_login_email_subheader)
    private val usernameOrEmailInputLayout: TextInputLayout by bindView(
        R.id.account_login_username_or_email_input_layout
    )
    private val usernameOrEmailEditText: EditText by bindView(
        R.id.account_login_username_or_email
    )
    private val avatarImageView: ImageView by bindView(R.id.account_login_avatar)
    private val fullNameEditText: FLTextInputEditText by bindView(R.id.account_login_full_name)
    private val fullNameTextLayout: TextInputLayout by bindView(
        R.id.account_login_full_name_layout
    )
    private val usernameTextLayout: UsernameTextInput by bindView(
        R.id.account_login_username_input_layout
    )
    private val usernameEditText: FLTextInputEditText by bindView(
        R.id.account_login_username
    )
    private val userBioTextLayout: TextInputLayout by bindView(
        R.id.account_login_user_bio_input_layout
    )
    private val userBioEditText: FLTextInputEditText by bindView(
        R.id.account_login_user_bio
    )
    private val passwordInputLayout: TextInputLayout by bindView(
        R.id.account_login_password_input_layout
    )

    private val passwordEditText: EditText by bindView(
        R.id.account_login_password
    )
    private val helpLinkTextView: TextView by bindView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindView(
        R.id.account_login_email_next_button
    )
    private val detailsNextButton: IconButton by bindView(
        R.id.account_login_details_next_button
    )
    private val fullNameMaxLength: Int by lazy { resources.getInteger(R.integer.user_full_name_max_length) }
    private val userBioMaxLength: Int by lazy { resources.getInteger(R.integer.user_bio_max_length) }
    private lateinit var avatarChooserComponent: AvatarChooserComponent
    private val activeColor: Int by lazy { getColor(R.color.white) }
    private val inactiveColor: Int by lazy { getColor(R.color.white_30) }
    private val requiredMessage: String by lazy { getString(R.string.fl_account_reason_required) }
    private val invalidMessage: String by lazy { getString(R.string.fl_account_reason_invalid) }
    private val invalidEmailMessage: String by lazy { getString(R.string.fl_account_reason_invalid_email) }
    /**
     * Lazy because the minimum length comes from ConfigManager.getConfig() at first use, not at construction.
     */
    private val passwordMinLengthInfo: String by lazy {
        getString(
            R.string.password_minimum_length_info_format,
            ConfigManager.getConfig().passwordMinLength
        )
    }
    private val tooLongMessage: String by lazy { getString(R.string.fl_account_reason_too_long) }
    private val signingInMessage: String by lazy { getString(R.string.signing_in) }
    private val createAccountMessage: String by lazy { getString(R.string.fl_account_progress_create) }
    private var inputType: LoginInputType = LoginInputType.INPUT_EMAIL
    private var inFirstLaunch: Boolean = false
    private var loginOnly: Boolean = false
    private lateinit var loginHelper: LoginHelper
    private var navFrom: String = "unknown"

    private val loginViewModel: AccountLoginViewModel by lazy {
        ViewModelProvider(this)[AccountLoginViewModel::class.java]
    }

    fun getViewModel() = loginViewModel

    fun getBranchDefault() = "account_login"

    /**
     * Lazy, so it reads inFirstLaunch on first use. The first read is trackEnter in onCreate,
     * which runs after inFirstLaunch is set from the intent; reading it earlier would fix the
     * category to firstlaunch.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (inFirstLaunch && loginViewModel.isBranchEnabled())
            UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
    }

    private val nonBlankValidator: InputValidator by lazy {
        InputValidator(requiredMessage) { inputString -> !inputString.isBlank() }
    }

    private val emailValidator: InputValidator by lazy {
        InputValidator(invalidEmailMessage) { inputString ->
            Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
        }
    }

    /**
     * Matches one or more characters with no '@' anywhere. For example, "jane" passes, while ""
     * and "a@b" fail.
     */
    private val usernameValidator: InputValidator by lazy {
        InputValidator(invalidMessage) { inputString ->
            Pattern.compile("[^@]+").matcher(inputString).matches()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default transition is turned off because this screen runs its own slide-up in
        // animateContentIn and slide-down in finish().
        useDefaultTransition = false
        setContentView(R.layout.account_login_full_screen)

        loginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        if (intent.getBooleanExtra("extra_show_skip_button", false)) {
            skipButton.setOnClickListener(::onSkipClicked)
        } else {
            skipButton.visibility = View.GONE
        }

        setTosAndPrivacyText(tosAndPrivacyTextView, navFrom)
        loginHelper = LoginHelper(this, this)
        // The Google, Facebook and Samsung buttons show whenever the helper reports them
        // available. Twitter shows only in login-only mode.
        googleSsoButton.visibility =
            if (loginHelper.isGoogleSignInAvailable(131)) View.VISIBLE else View.GONE
        facebookSsoButton.visibility =
            if (loginHelper.isFacebookSignInAvailable()) View.VISIBLE else View.GONE
        twitterSsoButton.visibility =
            if (loginOnly && loginHelper.isTwitterSignInAvailable()) View.VISIBLE else View.GONE
        samsungSsoButton.visibility =
            if (loginHelper.isSamsungSignInAvailable(133, 134)) View.VISIBLE else View.GONE
        val briefingAction = intent.getIntExtra("briefing_action_type", -1)
        val briefingTopicName: String? = intent.getStringExtra("briefing_topic_name")
        // Action 1 uses the topic name when one was passed. Action 2 has a fixed header. Any other
        // value, including the default -1, falls back to the login or sign-up header.
        buttonsHeaderTextView.text = when (briefingAction) {
            1 -> {
                if (briefingTopicName != null) {
                    StringFormatter.format(
                        getString(R.string.read_more_from),
                        briefingTopicName
                    )
                } else {
                    getString(R.string.get_more_topics)
                }
            }
            2 -> getString(R.string.collect_and_share_stories)
            else -> if (loginOnly) {
                getString(R.string.account_login_header)
            } else {
                getString(R.string.onboarding_account_sign_up_title)
            }
        }
        // Unlike the header, both actions 1 and 2 use the topic-based subheader when a topic name
        // is present.
        buttonsSubheaderTextView.text = when (briefingAction) {
            1, 2 -> {
                if (briefingTopicName != null)
                    StringFormatter.format(
                        getString(R.string.read_more_from_explanation),
                        briefingTopicName
                    )
                else
                    getString(R.string.get_more_topics_explanation)
            }
            else -> if (loginOnly) {
                getString(R.string.account_login_subheader)
            } else {
                getString(R.string.account_signup_subheader)
            }
        }

        emailNextButton.isEnabled = false
        // This watcher must stay registered before s1Watcher. s1Watcher reads the error set here,
        // and watchers run in the order they were added.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val inputText = s.toString().trim()
                // The comparison is on trimmed text, so adding or removing surrounding spaces does
                // not reset the step. Any real change returns to the initial input type, which
                // hides and clears the password field.
                if (loginViewModel.enteredText != inputText) {
                    loginViewModel.enteredText = inputText
                    setInputTypeFor(inputType)
                }

                // Blank input gets the "required" message. Input that is neither an email address
                // nor a valid username gets the invalid-email message, even when it was meant as a
                // username.
                usernameOrEmailInputLayout.error = when {
                    inputText.isBlank() -> requiredMessage
                    !Patterns.EMAIL_ADDRESS.matcher(inputText).matches() &&
                            !UsernameRules.usernamePattern().matcher(inputText).matches() -> invalidEmailMessage
                    else -> null
                }
            }
        })

        val s1Watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // On the first step only the email/username field counts. Once a password step is
                // showing, both fields must be free of errors.
                val isValid = when {
                    loginViewModel.inputType == inputType -> usernameOrEmailInputLayout.error == null
                    else -> usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }

                emailNextButton.isEnabled = isValid
                emailNextButton.setTextColor(
                    if (isValid) {
                        activeColor
                    } else {
                        inactiveColor
                    }
                )
            }
        }

        usernameOrEmailEditText.addTextChangedListener(s1Watcher)
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val pass = s.toString()
                // The minimum length is enforced only for input types that set
                // enforcePasswordCharacterLimit. Otherwise any non-blank password is accepted.
                passwordInputLayout.error = when {
                    pass.isBlank() -> requiredMessage
                    loginViewModel.inputType.enforcePasswordCharacterLimit &&
                            pass.length < ConfigManager.getConfig().passwordMinLength -> passwordMinLengthInfo
                    else -> null
                }
            }
        })

        // This is added after the password's error watcher for the same ordering reason as on the
        // email field.
        passwordEditText.addTextChangedListener(s1Watcher)

        detailsNextButton.isEnabled = false
        val nextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateNextButtonState()
            }
        }

        fullNameEditText.addTextChangedListener(nextWatcher)
        val nameValidator = InputValidator(tooLongMessage) { inputText ->
            inputText.length <= fullNameMaxLength
        }

        fullNameEditText.addValidator(nonBlankValidator).addValidator(usernameValidator).addValidator(nameValidator)
        fullNameEditText.setOnFocusChangeListener { v, hasFocus -> onUsernameFocusChanged(v, hasFocus) }
        // An empty username is accepted here, so the details step can be completed without one.
        usernameTextLayout.setAllowEmptyInput(true)
        usernameTextLayout.setOnStateChanged { updateNextButtonState() }
        usernameEditText.addTextChangedListener(nextWatcher)
        emailButton.setOnClickListener(::onEmailButtonClicked)
        userBioEditText.addTextChangedListener(nextWatcher)
        userBioEditText.setTitleAndHint(
            userBioTextLayout,
            getString(R.string.account_setup_bio_field_title),
            getString(R.string.onboarding_profile_creation_bio_hint)
        )

        val bioValidator = InputValidator(tooLongMessage) { inputText ->
            inputText.length <= userBioMaxLength
        }

        userBioEditText.addValidator(bioValidator)
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) {
            focusFirstEmptyField()
        }

        // When account details are still pending, the user is treated as signed in. This skips the
        // enter event and stops onDestroy from logging an unsuccessful exit.
        if (OnboardingFlow.isAccountDetailsPending()) {
            loginViewModel.authenticated = true
            showDetailsScreen()
        } else {
            LoginUsage.trackEnter(
                inFirstLaunch,
                loginViewModel.screen.usageName,
                navFrom,
                eventCategory
            )
        }

        // This must be assigned before setInputTypeFor below. setInputTypeFor compares its
        // argument against this field to decide whether the password field is hidden.
        inputType = if (loginOnly) {
            LoginInputType.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputType.INPUT_EMAIL
        }

        // The block runs only the first time for this ViewModel. After recreation, the saved
        // screen and inputType are kept, and the two lines below restore them into the views.
        loginViewModel.init {
            this.inputType = this@AccountLoginActivity.inputType
        }

        showScreen(loginViewModel.screen)
        setInputTypeFor(loginViewModel.inputType)
        emailButtonLoginLink.setOnClickListener(::onEmailLoginLinkClicked)
        googleSsoButton.setOnClickListener(::onGoogleSsoClicked)
        facebookSsoButton.setOnClickListener(::onFacebookSsoClicked)
        twitterSsoButton.setOnClickListener(::onTwitterSsoClicked)
        samsungSsoButton.setOnClickListener(::onSamsungSsoClicked)
        helpLinkTextView.setOnClickListener(::onHelpLinkClicked)
        emailNextButton.setOnClickListener(::onEmailNextClicked)
        detailsNextButton.setOnClickListener(::onDetailsNextClicked)
        usernameOrEmailEditText.setOnEditorActionListener(::onEmailEditorAction)
        passwordEditText.setOnEditorActionListener(::onPasswordEditorAction)
        // Posted so the layout has a height. At onCreate it is still zero, and the content would
        // not start off-screen.
        contentLayout.post {
            animateContentIn()
        }

        // Sign in directly when started from a login link
        val email = intent.getStringExtra("login_link_email")
        val token = intent.getStringExtra("login_link_token")
        // Both extras must be non-empty to sign in. Arriving from a login link without them only
        // shows an error toast.
        if (!email.isNullOrEmpty() && !token.isNullOrEmpty()) {
            showProgressFor(true)
            AccountHelper.loginWithLink(
                email,
                token,
                this
            )
        } else if (navFrom == "login_link") {
            FeedbackToast.showFailureToast(this, getString(R.string.login_link_error))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Successful sign-ins already log their own exit with success 1. This logs only the case
        // where the user leaves unauthenticated, with success 0.
        if (!loginViewModel.authenticated) {
            LoginUsage.trackExit(
                inFirstLaunch,
                eventCategory,
                loginViewModel.screen.usageName,
                navFrom,
                null,
                false,
                null, 0
            )
        }
    }

    /**
     * Closing is delayed until the 300 ms slide-down ends. Every finish() path, including back and
     * finishWithResult, goes through this animation.
     */
    override fun finish() {
        contentLayout.apply {
            animate().translationY(height.toFloat())
                .setInterpolator(DecelerateInterpolator()).setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // This must reach the base finish. Calling finish() here would start the
                        // animation again instead of closing.
                        callSuperFinish()
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The check-email screen goes back to email input with the text selected for editing.
        // Email input first steps back from a password step, then to the buttons. Any other screen
        // uses the default back, which finishes.
        if (loginViewModel.screen == LoginStep.LOGIN_LINK_CHECK_EMAIL) {
            showScreen(LoginStep.EMAIL_INPUT)
            setInputTypeFor(inputType)
            usernameOrEmailEditText.requestFocus()
            usernameOrEmailEditText.selectAll()
        } else if (loginViewModel.screen == LoginStep.EMAIL_INPUT) {
            if (loginViewModel.inputType != inputType) {
                setInputTypeFor(inputType)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.apply {
                    setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_start)
                    setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_end)
                }

                showScreen(LoginStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A progress dialog is shown before the request. It is dismissed in onSignInSuccess or
     * onSignInFailure.
     */
    override fun onSsoToken(
        serviceId: String,
        token: String,
        password: String?,
        map: String?
    ) {
        showProgressFor(true)
        AccountHelper.signInWithService(
            serviceId,
            token,
            password,
            map,
            loginOnly,
            this
        )
    }

    override fun onSignInSuccess(
        signInMethod: AccountHelper.SignInMethod,
        existingAccount: Boolean,
        userCredential: AccountHelper.UserCredential?
    ) {
        loginViewModel.authenticated = true
        LoginUsage.trackExit(
            inFirstLaunch,
            eventCategory,
            loginViewModel.screen.usageName,
            navFrom,
            signInMethod,
            existingAccount,
            userCredential, 1
        )

        AccountCreationTracker.onSignedIn(existingAccount)
        dismissProgressDialog()
        // An existing account finishes at once. A new account is prefilled with the name from its
        // "flipboard" account and goes on to the details screen.
        if (existingAccount) {
            finishWithResult(true)
        } else {
            fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
            if (inFirstLaunch) {
                OnboardingFlow.finishFirstLaunch()
            }

            // This stays true until submitUserDetails completes.
            FlipboardManager.instance.preferences.edit {
                putBoolean("pref_pending_account_details", true)
            }

            showDetailsScreen()
        }
    }

    override fun onSsoError(
        serviceId: String,
        errorMessage: String?,
        errorReason: String?
    ) {
        AccountHelper.logSignInFailure(
            errorReason,
            AccountHelper.getSignInMethod(serviceId),
            loginOnly
        )

        // An SSO error is shown through the same path as other sign-in failures, as a dialog with
        // a Help button.
        onSignInFailure(errorMessage, null)
    }

    /**
     * Cancellation is only logged. No error is shown to the user.
     */
    override fun onSsoCancelled(signInMethod: AccountHelper.SignInMethod) {
        AccountHelper.logSignInFailure(
            UsageEvent.EventDataType.user_cancelled.name,
            signInMethod,
            loginOnly
        )
    }

    override fun onSignInFailure(
        errorMessage: String?,
        userCredential: AccountHelper.UserCredential?
    ) {
        dismissProgressDialog()
        showErrorFor(true, errorMessage)
        // A stored credential that led to the failure is deleted.
        if (userCredential != null && userCredential.isStored) {
            loginHelper.deleteCredential(userCredential)
        }
    }

    private fun callSuperFinish() {
        super.finish()
    }

    /**
     * The password text and its error are always cleared, so switching steps never carries an old
     * password over. The help link shows only for password login.
     */
    private fun setInputTypeFor(inputType: LoginInputType) {
        loginViewModel.inputType = inputType
        emailHeaderTextView.setText(inputType.headerTextResId)
        emailSubheaderTextView.setText(inputType.subheaderTextResId)
        emailNextButton.setText(inputType.buttonTextResId)
        passwordEditText.setText(null)
        passwordInputLayout.error = null
        // Passing the initial input type means the first step, which has no password field and no
        // login-link option.
        if (inputType == this.inputType) {
            passwordInputLayout.visibility = View.GONE
            emailButtonLoginLink.visibility = View.GONE
        } else {
            when (inputType) {
                // Only password login offers the login-link option. Sign-up shows the password
                // field alone.
                LoginInputType.INPUT_PASSWORD_LOGIN -> {
                    passwordInputLayout.visibility = View.VISIBLE
                    emailButtonLoginLink.visibility = View.VISIBLE
                    passwordEditText.requestFocus()
                }

                else -> {
                    passwordInputLayout.visibility = View.VISIBLE
                    emailButtonLoginLink.visibility = View.GONE
                    passwordEditText.requestFocus()
                }
            }
        }

        helpLinkTextView.visibility =
                if (inputType == LoginInputType.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    private fun focusFirstEmptyField() {
        val view = when {
            fullNameEditText.text.isNullOrBlank() ->
                fullNameEditText

            usernameEditText.text.isNullOrBlank() ->
                usernameEditText

            else -> userBioEditText
        }

        // Clearing first makes requestFocus take effect even when the view already holds focus.
        view.clearFocus()
        view.requestFocus()
    }

    /**
     * Clears all entered values and errors, then returns to the email-input screen. The enter
     * event is logged only when the screen actually changes.
     */
    private fun resetInputs() {
        loginViewModel.pendingUsername = null
        usernameOrEmailEditText.setText(null)
        passwordEditText.setText(null)
        fullNameEditText.setText(null)
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        if (loginViewModel.screen != LoginStep.EMAIL_INPUT) {
            viewFlipper.apply {
                setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
                setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
            }

            showScreen(LoginStep.EMAIL_INPUT)
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                eventCategory
            )
                .set(
                    UsageEvent.CommonEventData.type,
                    LoginStep.EMAIL_INPUT.usageName
                )
                .set(
                    UsageEvent.CommonEventData.method,
                    if (inFirstLaunch) UsageEvent.MethodEventData.unknown else
                        LoginUsage.getMethodEventData()
                )
                .submit()
        }

        // The field was just cleared above, so this always takes the requestFocus branch.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkEmailOrUsername()
        }
    }

    private fun showScreen(step: LoginStep) {
        loginViewModel.screen = step
        // LoginStep.index must match the child order of the ViewFlipper in the layout.
        viewFlipper.displayedChild = step.index
    }

    private fun showDetailsScreen() {
        viewFlipper.apply {
            setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
            setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
        }

        LoginStep.DETAILS_INPUT.also { step ->
            showScreen(step)
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                eventCategory
            )
                .set(
                    UsageEvent.CommonEventData.type,
                    step.usageName
                )
                .submit()
        }

        focusFirstEmptyField()
    }

    private fun updateNextButtonState() {
        // The && stops at the first failure. Later fields are not validated in that pass, so their
        // layout errors are not refreshed until the earlier fields pass.
        val isValid = fullNameEditText.validate(fullNameTextLayout) &&
                usernameEditText.validate() &&
                userBioEditText.validate(userBioTextLayout) &&
                usernameTextLayout.hasValidInput

        detailsNextButton.isEnabled = isValid
        detailsNextButton.setTextColor(
            if (isValid) {
                activeColor
            } else {
                inactiveColor
            }
        )
    }

    private fun checkEmailOrUsername() {
        // When offline, the failure is only logged and no progress is shown. The user gets no
        // message from this path.
        if (LoginUsage.isOffline(this)) {
            AccountHelper.logSignInFailure(
                UsageEvent.EventDataType.no_network.name,
                AccountHelper.SignInMethod.flipboard,
                loginOnly
            )
            return
        }

        emailNextButton.showProgress(emailNextButton.text)
        val inputText = usernameOrEmailEditText.text.toString()
        // The email check runs only for input that looks like an email address. Anything else is
        // looked up as a username.
        if (emailValidator.isValid(inputText)) {
            val request = FlipboardManager.instance.flapClient.getFlapService().checkEmail(inputText)
            val filtered = CollectionUtil.subscribeOnIo(request)
                .filter { usernameOrEmailEditText.text.toString() == inputText }
            CollectionUtil.observeOnMain(filtered)
                .doOnNext { checkEmailResponse ->
                    if (!loginOnly && checkEmailResponse.valid) {
                        setInputTypeFor(LoginInputType.INPUT_PASSWORD_SIGNUP)
                    } else if (checkEmailResponse.errorcode == 3109) {
                        setInputTypeFor(LoginInputType.INPUT_PASSWORD_LOGIN)
                    } else {
                        usernameOrEmailInputLayout.error = invalidEmailMessage
                    }
                }
                .doFinally { emailNextButton.hideProgress() }
                .subscribe(LoggingSingleObserver())
        } else {
            val request = FlipboardManager.instance.flapClient.getFlapService().checkUsername(inputText)
            val filtered = CollectionUtil.subscribeOnIo(request)
                .filter { usernameOrEmailEditText.text.toString() == inputText }
            CollectionUtil.observeOnMain(filtered)
                .doOnNext { checkUsernameResponse ->
                    if (checkUsernameResponse.available) {
                        usernameOrEmailInputLayout.error = invalidEmailMessage
                    } else {
                        setInputTypeFor(LoginInputType.INPUT_PASSWORD_LOGIN)
                    }
                }
                .doFinally { emailNextButton.hideProgress() }
                .subscribe(LoggingSingleObserver())
        }
    }

    private fun submitUserDetails() {
        // Only the name is trimmed. The username and bio are sent exactly as typed.
        val name = fullNameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.getAvatarPath()
        val username = usernameEditText.text.toString()
        val bio = userBioEditText.text.toString()
        val request = CollectionUtil.observeOnMain(
            FlipboardManager.instance.updateUserDetails(
                name,
                avatar,
                bio,
                username
            )
        )

        request.compose(lifecycleBinder.bindToLifecycle()).subscribe(object : LoggingSingleObserver<UserInfo>() {
            // On both error and completion, the activity finishes as a new-account result. Only
            // completion clears the pending-details flag and logs the exit.
            override fun onError(e: Throwable) {
                finishWithResult(false)
            }

            override fun onComplete() {
                UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    eventCategory
                )
                    .set(
                        UsageEvent.CommonEventData.type,
                        LoginStep.DETAILS_INPUT.usageName
                    )
                    .set(
                        UsageEvent.CommonEventData.success,
                        1
                    )
                    .submit()

                FlipboardManager.instance.preferences.edit {
                    putBoolean("pref_pending_account_details", false)
                }

                finishWithResult(false)
            }
        })
    }

    private fun signInWithPassword() {
        // Login or sign-up is decided by the current step, not by loginOnly.
        val isLogIn = loginViewModel.inputType == LoginInputType.INPUT_PASSWORD_LOGIN
        if (LoginUsage.isOffline(this)) {
            AccountHelper.logSignInFailure(
                UsageEvent.EventDataType.no_network.name,
                AccountHelper.SignInMethod.flipboard,
                isLogIn
            )
        } else if (emailNextButton.isClickable) {
            emailNextButton.showProgress(
                if (isLogIn) signingInMessage else createAccountMessage
            )

            val inputText = usernameOrEmailEditText.text.toString().trim()
            val password = passwordEditText.text.toString()
            val callback = object : AccountHelper.SignInListener {
                override fun onSignInSuccess(
                    signInMethod: AccountHelper.SignInMethod,
                    existingAccount: Boolean,
                    userCredential: AccountHelper.UserCredential?
                ) {
                    loginViewModel.authenticated = true
                    UsageEvent.create(
                        UsageEvent.EventAction.exit,
                        eventCategory
                    )
                        .set(
                            UsageEvent.CommonEventData.type,
                            LoginStep.EMAIL_INPUT.usageName
                        )
                        .set(
                            UsageEvent.CommonEventData.method,
                            if (existingAccount)
                                UsageEvent.MethodEventData.existing_user else
                                UsageEvent.MethodEventData.new_user
                        )
                        .set(
                            UsageEvent.CommonEventData.success,
                            1
                        )
                        .submit()

                    LoginUsage.trackExit(
                        inFirstLaunch,
                        eventCategory,
                        loginViewModel.screen.usageName,
                        navFrom,
                        signInMethod,
                        existingAccount,
                        userCredential,
                        1
                    )

                    if (!isLogIn) {
                        AccountCreationTracker.onSignedIn(existingAccount)
                    }

                    // The rest of the flow waits for the credential save callback. An existing
                    // account then finishes, and a new one goes to the details screen.
                    loginHelper.saveCredential(userCredential, 129) {
                        if (existingAccount) {
                            finishWithResult(true)
                        } else {
                            if (inFirstLaunch) {
                                OnboardingFlow.finishFirstLaunch()
                            }

                            FlipboardManager.instance.preferences.edit {
                                putBoolean("pref_pending_account_details", true)
                            }

                            showDetailsScreen()
                            emailNextButton.hideProgress()
                        }
                    }
                }

                override fun onSignInFailure(
                    errorMessage: String?,
                    userCredential: AccountHelper.UserCredential?
                ) {
                    emailNextButton.hideProgress()
                    // Login failures show the dialog with a Help button. Sign-up failures show a
                    // plain alert.
                    showErrorFor(isLogIn, errorMessage)
                }
            }

            if (isLogIn) {
                AccountHelper.login(
                    inputText,
                    password,
                    loginViewModel.pendingUsername,
                    true,
                    callback
                )
            } else {
                AccountHelper.createAccount(
                    inputText,
                    password,
                    null,
                    loginViewModel.pendingUsername,
                    callback
                )
            }
        }
    }

    /**
     * true shows "signing in" and false shows "creating account". The dialog cannot be cancelled
     * by the user.
     */
    private fun showProgressFor(show: Boolean) {
        progressDialogBuilder().setMessage(if (show) R.string.signing_in else R.string.fl_account_progress_create)
            .setCancelable(false)
            .show()
    }

    private fun startLoginFlow() {
        inputType = if (loginOnly) {
            LoginInputType.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputType.INPUT_EMAIL
        }

        // Restarts from the initial input type each time the email button is pressed, dropping any
        // password step left over.
        loginViewModel.inputType = inputType
        setInputTypeFor(loginViewModel.inputType)
        LoginUsage.trackEmailStart(
            inFirstLaunch,
            eventCategory,
            navFrom,
            AccountHelper.SignInMethod.flipboard
        )

        val credentialCallback = object : CredentialHelper.RequestCallback {
            override fun onCredentialRetrieved(userCredential: AccountHelper.UserCredential) {
                showProgressFor(true)
                AccountHelper.signInWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCredentialUnavailable() {
                resetInputs()
            }
        }

        // A saved credential, if one is found, signs in without the email form
        if (!FlipboardManager.disableCredentialRequests &&
            loginHelper.requestCredentials(true, 128, credentialCallback)
        ) {
            // The credential callback takes over from here. resetInputs runs only when there is no
            // credential.
            return
        }

        resetInputs()
    }

    private fun requestLoginLink() {
        // The link is kept non-clickable until the request returns, which blocks duplicate
        // requests.
        emailButtonLoginLink.isClickable = false
        emailNextButton.showProgress(signingInMessage)
        ScreenUtil.hideKeyboard(this)
        val inputText =
                usernameOrEmailEditText.text.toString().trim()

        // A null argument means the link was sent. Any non-null value is the error to show.
        AccountHelper.requestLoginLink(inputText) { errorMessageOrNull: String? ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.hideProgress()
            if (errorMessageOrNull == null) {
                viewFlipper.apply {
                    setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
                    setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
                }

                showScreen(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showErrorFor(true, errorMessageOrNull)
            }
        }
    }

    private fun finishWithResult(loggedIntoExisting: Boolean) {
        ScreenUtil.hideKeyboard(this)
        // The result is set before finish(). launchForResult reads "logged_into_existing_account"
        // from this intent.
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExisting))
        val loginResult = if (loggedIntoExisting) ExistingAccountLogin() else NewAccountLogin()
        OnboardingFlow.getLoginResults().send(loginResult)
        // finish() only starts the slide-out, so the steps below still run on a live activity.
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            AccountHelper.setupAccount(loggedIntoExisting, navFrom)
        }

        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            LaunchActivity.createIntent(this, "firstlaunch").apply {
                // CLEAR_TASK together with NEW_TASK replaces the whole task with the main screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(this)
            }
        }
    }

    private fun showErrorFor(
        doShowDialog: Boolean,
        errorMessage: String?
    ) {
        // A null or blank message falls back to the generic "try again later" text.
        val message = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }
        if (doShowDialog) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitleText(getString(R.string.generic_login_err_title))
            builder.setPositiveButton(R.string.ok_button, null)
            builder.setNegativeButton(R.string.help_button)
                { _, _ -> openAccountHelp() }
            builder.setMessage(message)
            // The dialog is posted to the content view instead of being shown right away.
            contentLayout.post {
                showErrorDialogSafely(builder)
            }
        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.createaccount_failed_title), message, false)
        }
    }

    private fun showErrorDialogSafely(builder: MaterialAlertDialogBuilder) {
        this.showDialog(builder)
    }

    private fun openAccountHelp() {
        openUrl(
            this,
            null,
            FlipboardManager.instance.getLocalizedUrl(ConfigManager.getConfig().accountHelpURLString),
            navFrom
        )
    }

    private fun animateContentIn() {
        contentLayout.apply {
            // Starts one full height below its resting place and slides up to 0 over 300 ms.
            translationY = height.toFloat()
            animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    private fun onEmailNextClicked(v: View) {
        // On the first step this looks up the address or username. Once a password field is
        // showing, it signs in or creates the account.
        if (loginViewModel.inputType == inputType) {
            checkEmailOrUsername()
        } else {
            signInWithPassword()
        }
    }

    private fun onEmailButtonClicked(v: View) {
        startLoginFlow()
    }

    private fun onEmailEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean = when {
        actionId == EditorInfo.IME_ACTION_NEXT ||
            event?.keyCode == KeyEvent.KEYCODE_ENTER -> {
            // Only valid input is submitted. Returning false leaves the key to the default editor
            // handling.
            if (usernameOrEmailInputLayout.error == null) {
                onEmailNextClicked(v)
                true
            } else false
        } else -> false
    }

    private fun onPasswordEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean = when {
        (actionId == EditorInfo.IME_ACTION_DONE ||
            event?.keyCode == KeyEvent.KEYCODE_ENTER) -> {
            // Both fields must be free of errors before a password sign-in starts.
            if (passwordInputLayout.error == null &&
                usernameOrEmailInputLayout.error == null
            ) {
                signInWithPassword()
                true
            } else false
        } else -> false
    }

    private fun onSkipClicked(v: View) {
        if (inFirstLaunch) {
            OnboardingFlow.finishFirstLaunch()
        }

        // RESULT_OK with no extras. The caller reads this as success and not an existing-account
        // login.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onDetailsNextClicked(v: View) {
        submitUserDetails()
    }

    private fun onUsernameFocusChanged(v: View, hasFocus: Boolean) {
        // The name is validated when focus leaves it, so its error shows without waiting for a
        // text change.
        if (!hasFocus) {
            fullNameEditText.validate(fullNameTextLayout)
        }
    }

    private fun onEmailLoginLinkClicked(v: View) {
        requestLoginLink()
    }

    private fun onGoogleSsoClicked(v: View) {
        loginHelper.signIn(
            AccountHelper.SignInMethod.google,
            inFirstLaunch,
            loginOnly,
            navFrom
        )
    }

    private fun onFacebookSsoClicked(v: View) {
        loginHelper.signIn(
            AccountHelper.SignInMethod.facebook,
            inFirstLaunch,
            loginOnly,
            navFrom
        )
    }

    private fun onTwitterSsoClicked(v: View) {
        loginHelper.signIn(
            AccountHelper.SignInMethod.twitter,
            inFirstLaunch,
            loginOnly,
            navFrom
        )
    }

    private fun onSamsungSsoClicked(v: View) {
        loginHelper.signIn(
            AccountHelper.SignInMethod.samsung,
            inFirstLaunch,
            loginOnly,
            navFrom
        )
    }

    private fun onHelpLinkClicked(v: View) {
        openUrl(
            this,
            null,
            FlipboardManager.instance.getLocalizedUrl(ConfigManager.getConfig().accountHelpURLString),
            navFrom
        )
    }

    companion object {
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            // The briefing, skip-button and main-activity extras are absent here, so onCreate
            // reads their defaults.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login_only", isLoginOnly)
            intent.putExtra("in_first_launch", inFirstLaunch)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            return intent
        }

        @JvmStatic
        fun start(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String,
            action: BriefingAction
        ) {
            val intent = createIntent(
                context,
                isLoginOnly,
                inFirstLaunch,
                navFrom
            )
            // This always overrides the setupAccountAfterLogin default that createIntent writes.
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.actionType)
            intent.putExtra("briefing_topic_name", action.topicName)
            context.startActivity(intent)

            // The transition is skipped only when the caller is an Activity. Other contexts get no
            // override.
            val activity = context as? Activity
            activity?.overridePendingTransition(0, 0)
        }

        @JvmStatic
        fun startFromLoginLink(
            context: Context,
            email: String?,
            requestToken: String?
        ) {
            // The login and first-launch flags are not set, so both default to false in onCreate.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", requestToken)
            context.startActivity(intent)
        }

        @JvmStatic
        fun launchForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            briefingAction: BriefingAction? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            clearTop: Boolean = false,
            requestCode: Int = 2421,
            onResult: (AccountLoginResult) -> Unit
        ) {
            val intent =
                createIntent(
                    activity,
                    isLoginOnly,
                    inFirstLaunch,
                    navFrom,
                    setupAccountAfterLogin
                )

            if (briefingAction != null) {
                intent.apply {
                    putExtra(
                        "briefing_action_type",
                        briefingAction.actionType
                    )
                    putExtra(
                        "briefing_topic_name",
                        briefingAction.topicName
                    )
                }
            }

            intent.putExtra(
                "extra_show_skip_button",
                showSkipButton
            )

            if (clearTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Success means RESULT_OK. The terms flag is true only on success when terms are not
            // yet accepted. The existing-account flag is false when there is no result intent.
            activity.launchActivityForResult(
                intent,
                requestCode
            ) { _, resultCode: Int, resultIntent: Intent? ->
                onResult(
                    AccountLoginResult(
                        resultCode,
                        resultCode == Activity.RESULT_OK,
                        resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user
                            .hasAcceptedTerms(),
                        resultIntent != null &&
                            resultIntent.getBooleanExtra("logged_into_existing_account", false),
                        resultIntent
                    )
                )
            }

            // The system transition is suppressed because the screen animates its own content in.
            activity.overridePendingTransition(0, 0)
        }
    }

    class AccountLoginViewModel(branchProvider: BranchProvider) : BaseViewModel() {
        private val branchClient: BranchProvider = branchProvider
        var screen: LoginStep = LoginStep.BUTTONS
        var inputType: LoginInputType = LoginInputType.INPUT_EMAIL
        var enteredText: String = ""
        var pendingUsername: String? = null
        private var initialized: Boolean = false
        var authenticated: Boolean = false

        fun isBranchEnabled(): Boolean = branchClient.isBranchLaunch()

        /**
         * The block runs only once per ViewModel instance, so its values survive activity
         * recreation.
         */
        fun init(initialization: AccountLoginViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }
}
