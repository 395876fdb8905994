/*
 * Signs the user in to an external service named by the "service" intent extra, choosing one of
 * three paths in onCreate. YouTube uses a Google Play sign-in helper when Play services are
 * available; a config whose authenticationMode is "native" gets a username/password form; anything
 * else loads a login page in an embedded web view. Every successful path ends in finishLogin,
 * which records a usage event, sets RESULT_OK and hands the UserInfo to FlipboardManager. Intent
 * extras are copied into fields once in onCreate, and the later callbacks read them from there.
 * The web path copies the app's HTTP cookies into the WebView and watches for custom-scheme URLs
 * that carry the login result.
 */
package flipboard.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.IconButton
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.FeedbackToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.ItemLinkOpener
import flipboard.io.PersistentCookieJar
import flipboard.model.ConfigService
import flipboard.model.UserInfo
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FirstPartyUrlMapper
import flipboard.service.LoginUrlBuilder
import flipboard.service.config
import flipboard.service.FlipboardManager
import flipboard.service.DialogHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import java.io.IOException
import java.util.regex.Pattern
import json.JsonUtil
import rxutil.LoggingSingleObserver
import signin.YouTubeSignInHelper
import signin.YouTubeSignInListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URLDecoder
import torrilia.AccountHelper
import torrilia.openUrl
import util.ScreenUtil
import util.StringFormatter

/**
 * Hosts all three login paths; which one runs depends on the service id, Play services
 * availability and the service's authenticationMode.
 */
class ServiceLoginActivity : FlipboardActivity() {

    /**
     * Resolved lazily from resources; refreshLoginButton picks between these two colors to show
     * whether the button is enabled.
     */
    private val enabledColor: Int by bindColor(R.color.white)
    private val disabledColor: Int by bindColor(R.color.white_30)
    /**
     * Error text shown under an input while that input is blank.
     */
    private val reasonRequiredText: String by bindString(R.string.fl_account_reason_required)

    /**
     * These fields are filled from intent extras in onCreate and read later by asynchronous
     * callbacks, finishLogin, setupWebLogin and updateTabletLayout.
     */
    private var serviceId: String? = null
    private var serviceHost: String? = null
    private var subscribe = false
    private var token: String? = null
    private var entrySectionId: String? = null
    private var usageOpenedFrom: String? = null
    private var service: ConfigService? = null

    /**
     * Set only on the web path, so a null here tells onBackPressed there is no web history to
     * walk.
     */
    private var webView: FLWebView? = null
    /**
     * Uptime in milliseconds of the last back press that passed the 400 ms debounce in
     * onBackPressed.
     */
    private var lastBackPressedTime: Long = 0L
    /**
     * Non-null only on the YouTube path; onActivityResult forwards sign-in results to it.
     */
    private var googleSignInHelper: YouTubeSignInHelper? = null

    override fun getScreenName(): String = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may already be finishing the activity, so setup is skipped in that case.
        if (isFinishing) {
            return
        }
        val intent = intent
        serviceId = intent.getStringExtra("service")
        serviceHost = intent.getStringExtra("service_host")
        subscribe = intent.getBooleanExtra("subscribe", false)
        token = intent.getStringExtra("extra_query_parameter_token")
        entrySectionId = intent.getStringExtra("extra_entry_section_id")
        usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from")

        // An id with no registered config ends the activity without setting a result.
        val service = ConfigServiceRegistry.servicesById[serviceId]
        if (service == null) {
            if (logger.isEnabled) {
                // Messages from the main logger use the bare tag; other loggers append their own
                // name to it.
                val tag = if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.d(tag, "missing service for ServiceLoginActivity")
            }
            finish()
            return
        }
        this.service = service

        // The YouTube helper is used only when Play services report SUCCESS; otherwise YouTube
        // falls through to the native or web checks like any other service.
        if (serviceId == "youtube" &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS
        ) {
            googleSignInHelper = YouTubeSignInHelper(
                this,
                YouTubeSignInHelper.SignInProvider.YouTube,
                3242,
                object : YouTubeSignInListener {
                    // An aborted sign-in shows a toast and closes without setting a result.
                    public override fun onSignInAborted(signInMethod: AccountHelper.SignInMethod) {
                        FeedbackToast.showFailureToast(this@ServiceLoginActivity, resources.getString(R.string.google_sign_in_error_aborted))
                        finish()
                    }

                    // The server auth code is sent along with the activity's own serviceId field,
                    // not the serviceId passed to this callback.
                    public override fun onSignInSuccess(serviceId: String, serverAuthCode: String, email: String?, displayName: String?) {
                        FlipboardManager.instance.flapClient.loginWithToken(this@ServiceLoginActivity.serviceId, serverAuthCode, email)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : LoggingSingleObserver<UserInfo>() {
                                public override fun onNext(userInfo: UserInfo) {
                                    // An unsuccessful reply is routed into onError, so a rejected
                                    // login and a network failure show the same dialog.
                                    if (!userInfo.success) {
                                        return onError(IOException(userInfo.errormessage))
                                    }
                                    finishLogin(userInfo)
                                }

                                public override fun onError(throwable: Throwable) {
                                    // The dialog is shown only while the activity is resumed; when
                                    // paused, the failure produces no visible message.
                                    if (this@ServiceLoginActivity.isResumed) {
                                        DialogHelper.showErrorDialog(this@ServiceLoginActivity, getString(R.string.generic_login_err_title), getString(R.string.generic_login_err_msg), true)
                                    }
                                }
                            })
                    }

                    public override fun onSignInError(serviceId: String, message: String?, requestCode: String?) {
                        if (this@ServiceLoginActivity.isResumed) {
                            DialogHelper.showErrorDialog(this@ServiceLoginActivity, getString(R.string.generic_login_err_title), message, true)
                        }
                    }
                }
            )
            // start launches the sign-in flow; its result comes back through onActivityResult.
            googleSignInHelper?.start(this)
        } else if (service.authenticationMode == "native") {
            setupNativeLogin(service)
        } else {
            setupWebLogin()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are also passed on; the helper receives every result
        // this activity gets.
        googleSignInHelper?.handleActivityResult(this, requestCode, resultCode, data)
    }

    private fun finishLogin(userInfo: UserInfo) {
        // Without a service id there is nothing to record or complete, so the method returns
        // quietly.
        val serviceId = serviceId ?: return
        val activity = this

        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social).let {
            it[UsageEvent.CommonEventData.target_id] = serviceId
            it[UsageEvent.CommonEventData.nav_from] = usageOpenedFrom
            it.submit()
        }

        // The result is set before the asynchronous completion, so it is already in place however
        // the activity later finishes.
        setResult(Activity.RESULT_OK)
        FlipboardManager.instance.apply {
            // prepareServiceLogin runs before completeServiceLogin for the same id.
            prepareServiceLogin(serviceId)
            completeServiceLogin(serviceId, userInfo, "social_login") { _, section, _ ->
                FlipboardManager.instance.runAfterSetup {
                    if (activity.isResumed) {
                        val sectionId = activity.entrySectionId
                        // An entry section passed in by the caller takes priority over the section
                        // returned by the login; with neither, the activity just finishes.
                        if (sectionId != null) {
                            ItemLinkOpener.buildSectionLink(sectionId).open(activity, "social_login")
                        } else if (section != null) {
                            ItemLinkOpener.create(section).open(activity, "social_login")
                        }
                        activity.finish()
                    }
                }
            }
        }
    }

    private fun setupNativeLogin(service: ConfigService) {
        setContentView(R.layout.service_login_native)

        val activity = this

        val toolbar = findViewById<FLToolbar>(R.id.service_login_native_toolbar)
        // Bluesky gets a fixed title with a beta marker; every other service shows its configured
        // name.
        toolbar.title = if (service.id == "bluesky") "Bluesky (beta)" else service.name
        val helpButton = LayoutInflater.from(activity).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
        helpButton.setText(R.string.help_button)
        helpButton.isAllCaps = true
        helpButton.setOnClickListener { onHelpClicked(activity, it) }
        toolbar.addView(helpButton)
        activity.setupToolbar(toolbar)

        // Setup inputs
        val usernameInputLayout = findViewById<TextInputLayout>(R.id.service_login_native_username_or_email_input_layout)
        val usernameOrEmail = findViewById<EditText>(R.id.service_login_native_username_or_email)
        val passwordInputLayout = findViewById<TextInputLayout>(R.id.service_login_native_password_input_layout)
        val password = findViewById<EditText>(R.id.service_login_native_password)
        val loginButton = findViewById<IconButton>(R.id.service_login_native_login_button)

        usernameOrEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Each watcher validates only its own field but refreshes the button from both, so
                // the button always reflects both inputs together.
                usernameInputLayout.error = if (s.isNullOrBlank()) activity.reasonRequiredText else null
                refreshLoginButton(usernameOrEmail, password, loginButton, activity)
            }
        })

        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                passwordInputLayout.error = if (s.isNullOrBlank()) activity.reasonRequiredText else null
                refreshLoginButton(usernameOrEmail, password, loginButton, activity)
            }
        })

        loginButton.setOnClickListener { onNativeLoginClicked(password, service, activity, usernameOrEmail, it) }
        // Called once up front so the button starts disabled while both fields are empty.
        refreshLoginButton(usernameOrEmail, password, loginButton, activity)
    }

    private fun refreshLoginButton(usernameOrEmailInput: EditText, passwordInput: EditText, loginButton: IconButton, activity: ServiceLoginActivity) {
        // Enabled only when both fields have non-whitespace text; a field holding only spaces
        // counts as empty.
        val enabled = !(usernameOrEmailInput.text.isBlank() || passwordInput.text.isBlank())
        loginButton.isEnabled = enabled
        loginButton.setTextColor(if (enabled) activity.enabledColor else activity.disabledColor)
    }

    private fun onNativeLoginClicked(
        passwordInput: EditText,
        service: ConfigService,
        activity: ServiceLoginActivity,
        usernameOrEmailInput: EditText,
        loginButton: View,
    ) {
        val password = passwordInput.text.toString()
        // For Bluesky, a password that does not look like an app password, such as
        // "abcd-1234-efgh-5678", triggers a warning; "MyPassword1" would not match, so the dialog
        // appears.
        if (service.id == "bluesky" && !appPasswordPattern.matcher(password).matches()) {
            MaterialAlertDialogBuilder(activity).setTitle(R.string.bluesky_app_password_check_title)
                .setMessage(R.string.bluesky_app_password_check_message)
                .setPositiveButton(R.string.bluesky_app_password_check_accept) { _, _ ->
                    activity.authenticate(service, usernameOrEmailInput.text.toString().trim(), password)
                }
                .setNegativeButton(R.string.cancel_button, null)
                .show()
        } else {
            // The username is trimmed but the password is sent untrimmed.
            activity.authenticate(service, usernameOrEmailInput.text.toString().trim(), password)
        }
    }

    private fun authenticate(service: ConfigService, username: String, password: String) {
        ScreenUtil.hideKeyboard(this)
        DialogHelper.showAuthenticatingDialog(this)
        // The request field name comes from the service config and defaults to "username".
        val params = mapOf((service.authenticationUserNameKey ?: "username") to username)
        val endPointUrl: String? = service.authenticationEndPoint
        // A configured endpoint URL takes precedence; otherwise the generic per-service login call
        // is used with the service id.
        val login = if (endPointUrl != null) {
            FlipboardManager.instance.flapClient.loginWithEndpoint(endPointUrl, params, password)
        } else {
            FlipboardManager.instance.flapClient.loginToService(params, password, service.id)
        }
        // Work runs on the IO scheduler and results arrive on the main thread; the side-effect
        // hooks handle the UI, and the LoggingSingleObserver only subscribes.
        login
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { result: UserInfo ->
                DialogHelper.dismissDialogSafely(this, "authenticating")
                // The "authenticating" dialog is dismissed before the success message, so the two
                // are not shown together.
                dialogHelper.showSuccess(getString(R.string.native_sign_in_progress_login_succeeded))
                // finishLogin runs before the log line, so a failure there also skips the log.
                finishLogin(result)
                logger.info("native login, service: %s", serviceId)
            }
            .doOnError { _: Throwable ->
                DialogHelper.dismissDialogSafely(this, "authenticating")
                // After a failure the activity stays open so the user can edit the fields and
                // retry.
                dialogHelper.showFailure(getString(R.string.native_sign_in_progress_login_failed))
            }
            .subscribe(LoggingSingleObserver<UserInfo>())
    }

    private fun onHelpClicked(activity: ServiceLoginActivity, view: View) {
        openUrl(activity, null, config.accountHelpURLString, screenName)
    }

    private fun updateTabletLayout() {
        val service = service ?: return
        // Tablet sizing applies only when a portrait width or height is configured; landscape
        // values alone do not enable it.
        if (!(service.loginPageTabletPortraitWidth > 0 || service.loginPageTabletPortraitHeight > 0)) {
            return
        }
        val width: Int
        val height: Int
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = service.loginPageTabletPortraitWidth
            height = service.loginPageTabletPortraitHeight
        } else {
            width = service.loginPageTabletLandscapeWidth
            height = service.loginPageTabletLandscapeHeight
        }
        // The first child of the content view is resized; without one, the layout is left
        // unchanged.
        val viewGroup = contentView as? ViewGroup ?: return
        val childView = viewGroup.getChildAt(0) ?: return
        val lp = childView.layoutParams ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
        val dm = getResources().getDisplayMetrics()
        // -2 is WRAP_CONTENT, used for a side whose configured size is 0. A nonzero size is read
        // as dp, so 500 on a screen with density 2.0 becomes 1000 px.
        var returnWidth = -2
        var returnHeight = -2
        if (width != 0) {
            returnWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                width.toFloat(),
                dm,
            ).toInt()
        }
        if (height != 0) {
            returnHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                height.toFloat(),
                dm,
            ).toInt()
        }
        lp.width = returnWidth
        lp.height = returnHeight
        childView.layoutParams = lp
    }

    private fun setupWebLogin() {
        // Phones fill the screen (-1 is MATCH_PARENT); tablets use a dialog layout that wraps its
        // content and is then sized from the service config.
        if (!FlipboardManager.instance.isTablet) {
            setContentView(R.layout.service_login_web)
            window.setLayout(-1, -1)
        } else {
            setContentView(R.layout.service_login_web_dialog)
            window.setLayout(-2, -2)
            updateTabletLayout()
        }
        touchEnabled = false
        val firstPartyUrlMapper = FirstPartyUrlMapper
        var url = if (subscribe) {
            LoginUrlBuilder.buildSubscribeUrl(firstPartyUrlMapper, serviceId)
        } else {
            LoginUrlBuilder.buildLoginUrl(firstPartyUrlMapper, serviceId, serviceHost)
        }
        // The token is appended as a query parameter: a URL without "?" gets "?token=abc", and one
        // that already has a query gets "&token=abc".
        token?.let {
            val queryOrAmpersand = if (url.contains("?")) "%s&token=%s" else "%s?token=%s"
            url = StringFormatter.format(queryOrAmpersand, url, token)
        }
        logger.info("login: %s -> %s", serviceId, url)
        val webView = findViewById<FLWebView>(R.id.web_view)
        val settings = webView.settings
        // Credentials and form data are not stored by the WebView, and pages always load from the
        // network.
        settings.setSavePassword(false)
        settings.setSaveFormData(false)
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        this@ServiceLoginActivity.webView = webView

        // WebView cookies are wiped and then refilled from the app's persistent cookie jar, so the
        // web login shares the app's HTTP session; this copy happens only when the jar is a
        // PersistentCookieJar.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.setAcceptCookie(true)
        val networkManager = FlipboardManager.instance.httpManager
        val networkClient = networkManager.okHttpClient.cookieJar
        val cookieJar = networkClient as? PersistentCookieJar
        cookieJar?.allCookies()?.forEach {
            cookieManager.setCookie(it.domain, it.toString())
        }
        // flush writes the copied cookies to storage before the first page loads.
        cookieManager.flush()

        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val activity = this@ServiceLoginActivity
                // While the activity is not resumed, every navigation is swallowed.
                if (!activity.isResumed) {
                    return true
                }
                logger.info("loading: %s", url)
                url.apply {
                    // The web flow hands the login result back as URL-encoded JSON
                    if (startsWith("flipboard://yoyo?json=")) {
                        val substring = substring("flipboard://yoyo?json=".length)
                        // A null parse becomes a default UserInfo, so the branches below can read
                        // its fields without null checks.
                        var userInfo = JsonUtil.fromJson(URLDecoder.decode(substring, "UTF-8"), UserInfo::class.java)
                        userInfo = if (userInfo == null) UserInfo() else userInfo
                        if (userInfo.success) {
                            finishLogin(userInfo)
                        } else if (userInfo.errorcode == 1103) {
                            logger.info("%s: login was canceled: %s", serviceId, userInfo)
                            finish()
                        } else {
                            // The server's display message is preferred; the generic message
                            // covers a missing one.
                            val genericMessage = userInfo.displaymessage ?: activity.getResources().getString(R.string.generic_login_err_msg)
                            DialogHelper.showErrorDialog(activity, activity.getString(R.string.generic_login_err_title), genericMessage, true)
                        }
                        // Returning true keeps the WebView from trying to load the custom-scheme
                        // URL itself.
                        return true
                    } else if (startsWith("flipboard://openUrl?url=")) {
                        // The "url" query parameter is opened outside the app with a VIEW intent.
                        val queryParameterUrl = Uri.parse(this).getQueryParameter("url")
                        activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(queryParameterUrl)))
                        return true
                    } else if (startsWith("market:")) {
                        try {
                            // Store links that no installed app can handle are only logged; the
                            // WebView still does not load them.
                            activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(this)))
                        } catch (e: ActivityNotFoundException) {
                            logger.info("no activity for: %s", this)
                        }
                        return true
                    } else if (startsWith("mailto:")) {
                        // The mail link is handed off only when some app can handle it; the
                        // activity finishes first, then starts that app.
                        val mailIntent = Intent("android.intent.action.SENDTO").setDataAndType(Uri.parse(this), "text/html")
                        if (mailIntent.resolveActivity(activity.packageManager) != null) {
                            activity.finish()
                            activity.startActivity(mailIntent)
                            return true
                        }
                    }
                }
                // Every other URL, including a mailto with no handler, loads in the WebView with a
                // loading dialog that onPageFinished dismisses.
                DialogHelper.showLoadingDialog(activity)
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                logger.info("page start: %s", url)
                if (isResumed) {
                    // The HTTP manager is told about each page start only while the activity is
                    // resumed.
                    FlipboardManager.instance.httpManager.notifyPageStarted(url)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                logger.info("page end: %s", url)
                if (isResumed) {
                    // Closes the "loading" dialog opened by shouldOverrideUrlLoading or by the
                    // initial load.
                    DialogHelper.dismissDialogSafely(this@ServiceLoginActivity, "loading")
                }
            }
        }
        // The first load does not go through shouldOverrideUrlLoading, so the loading dialog is
        // shown here.
        DialogHelper.showLoadingDialog(this)
        logger.info("load url %s", url)
        webView?.loadUrl(url)
    }

    override fun onBackPressed() {
        val webView = this@ServiceLoginActivity.webView
        if (webView != null) {
            val now = SystemClock.uptimeMillis()
            val networkManager = FlipboardManager.instance
            // Web history is walked back only when navigation isn't locked and 400 ms have passed
            // since the last handled press. Presses at 1000 ms and 1200 ms: the second fails the
            // check and falls through to super.onBackPressed, which closes the screen.
            if (!networkManager.isBackNavigationLocked() && now - lastBackPressedTime >= 400L) {
                lastBackPressedTime = now
                // With no page to go back to, the press falls through to the default handling.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation switches between the portrait and landscape sizes configured for the service.
        updateTabletLayout()
    }

    companion object {
        private val logger: FlipLog = FlipLog.create("servicelogin")
        /**
         * Matches four groups of four lowercase letters or digits joined by hyphens, and nothing
         * else, since matches() must cover the whole input.
         */
        private val appPasswordPattern: Pattern = Pattern.compile("[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}")
    }
}
