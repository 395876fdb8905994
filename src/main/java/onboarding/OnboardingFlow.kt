package onboarding

import flipboard.service.FlipboardManager
import rxutil.MessageRelay

/** The state of the first-launch flow: whether it is over, and the logins made in it. */
object OnboardingFlow {
    private val loginResults = MessageRelay<LoginResult>()

    /** Every login or sign-up that the login screen completes. */
    fun getLoginResults(): MessageRelay<LoginResult> = loginResults

    /** A new account that has not yet given its profile details. */
    fun isAccountDetailsPending(): Boolean =
        FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)

    /** Ends the first launch: onboarding is not shown again. */
    fun finishFirstLaunch() {
        FlipboardManager.instance.preferences.edit().putBoolean(FlipboardManager.FIRST_LAUNCH_FINISHED_KEY, true).apply()
    }
}
