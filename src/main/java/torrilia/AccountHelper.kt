package torrilia

import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import onboarding.OnboardingFlow
import rxutil.LoggingSingleObserver
import util.CollectionUtil

/**
 * Signs in to the app's account on flap: by password, by a new account, by a login link, by a
 * token from a sign-in service, or by a stored credential. A signed-in account becomes
 * FlipboardManager's user.
 */
object AccountHelper {
    interface SignInListener {
        fun onSignInSuccess(signInMethod: SignInMethod, existingAccount: Boolean, userCredential: UserCredential?)
        fun onSignInFailure(errorMessage: String?, userCredential: UserCredential?)
    }

    enum class SignInMethod { flipboard, google, facebook, twitter, samsung }

    /** An email or username with its password; [isStored] when it came from the credential store. */
    class UserCredential(val id: String, val password: String, val isStored: Boolean = false)

    /** Logs in with an email or username; a [pendingUsername] is then claimed for the account. */
    fun login(usernameOrEmail: String, password: String, pendingUsername: String?, forgetCurrentAccount: Boolean, listener: SignInListener) {
        val api = FlipboardManager.instance.flapClient.getFlapService()
        signIn(api.login(usernameOrEmail, password, forgetCurrentAccount), SignInMethod.flipboard, true,
            UserCredential(usernameOrEmail, password), listener, pendingUsername)
    }

    /** Makes a new account, named [realName] (flap makes one up from the email when null), with [username] if one is given. */
    fun createAccount(email: String, password: String, realName: String?, username: String?, listener: SignInListener) {
        val api = FlipboardManager.instance.flapClient.getFlapService()
        signIn(api.connectAccount(email, realName, password, null, null, null), SignInMethod.flipboard, false,
            UserCredential(email, password), listener, username)
    }

    /** Signs in with the token of a login link that was mailed to [email]. */
    fun loginWithLink(email: String, token: String, listener: SignInListener) {
        signIn(FlipboardManager.instance.flapClient.getFlapService().loginWithMagicLink(email, token), SignInMethod.flipboard, true, null, listener)
    }

    /** Asks flap to mail a login link; [onResult] gets null once it is sent, else the error to show. */
    fun requestLoginLink(email: String, onResult: (String?) -> Unit) {
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().requestMagicLink(email)))
            .subscribe(object : LoggingSingleObserver<flipboard.model.FlapObjectResult<*>>() {
                override fun onNext(t: flipboard.model.FlapObjectResult<*>) = onResult(if (t.success) null else t.errormessage.orEmpty())

                override fun onError(e: Throwable) = onResult("")
            })
    }

    /** Signs in with the token that a sign-in service gave for [serviceId]. */
    fun signInWithService(serviceId: String, token: String, password: String?, map: String?, loginOnly: Boolean, listener: SignInListener) {
        val request = FlipboardManager.instance.flapClient.getFlapService().loginWithSSOToken(serviceId, token, map, password)
        signIn(request.doOnNext { if (!it.success) logSignInFailure(it.errormessage, getSignInMethod(serviceId), loginOnly) },
            getSignInMethod(serviceId), true, null, listener)
    }

    /** Signs in with a credential from the credential store. */
    fun signInWithCredential(credential: UserCredential, loginOnly: Boolean, listener: SignInListener) {
        val request = FlipboardManager.instance.flapClient.getFlapService().login(credential.id, credential.password, null)
        signIn(request.doOnNext { if (!it.success) logSignInFailure(it.errormessage, SignInMethod.flipboard, loginOnly) },
            SignInMethod.flipboard, true, credential, listener)
    }

    /** After a login from outside the first launch: onboarding is over, and the login is counted. */
    fun setupAccount(existingAccount: Boolean, navFrom: String?) {
        OnboardingFlow.finishFirstLaunch()
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, if (existingAccount) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .submit()
    }

    fun logSignInFailure(reason: String?, signInMethod: SignInMethod, loginOnly: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.success, 0)
            .set(UsageEvent.CommonEventData.type, reason)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(UsageEvent.CommonEventData.method, if (loginOnly) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            .submit()
    }

    fun getSignInMethod(serviceId: String): SignInMethod = SignInMethod.entries.firstOrNull { it.name == serviceId } ?: SignInMethod.flipboard

    /** Runs the sign-in [request]; once it is in, a [username] given with it is claimed for the account. */
    private fun signIn(request: Observable<UserInfo>, method: SignInMethod, existingAccount: Boolean, credential: UserCredential?, listener: SignInListener, username: String? = null) {
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(request)).subscribe(object : LoggingSingleObserver<UserInfo>() {
            override fun onNext(t: UserInfo) {
                if (t.success) {
                    FlipboardManager.instance.signIn(t, !existingAccount)
                    if (username != null) {
                        CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().updateAccountProfile(null, null, null, username, false))
                            .subscribe(LoggingSingleObserver())
                    }
                    listener.onSignInSuccess(method, existingAccount, credential)
                } else {
                    listener.onSignInFailure(t.errormessage, credential)
                }
            }

            override fun onError(e: Throwable) = listener.onSignInFailure(null, credential)
        })
    }
}
