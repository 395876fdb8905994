/*
 * Each event carries a category, nav_from and a method field saying which kind of user acted.
 * trackEnter, trackEmailStart and the unsuccessful path of trackExit share one rule for that
 * field: unknown during first launch, otherwise what getMethodEventData reads. isOffline stands
 * apart and only checks the active network.
 */
package torrilia

import android.content.Context
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/** The login screen's usage events: entering a step, leaving the screen, starting the email sign-in. */
object LoginUsage {
    /**
     * The login state is read when the event is built, not when the screen opened.
     */
    fun trackEnter(inFirstLaunch: Boolean, type: String, navFrom: String?, category: UsageEvent.EventCategory) {
        UsageEvent.create(UsageEvent.EventAction.enter, category)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else getMethodEventData())
            .submit()
    }

    /** [success] is 1 for a sign-in, 0 for leaving without one; a stored credential counts as the credential store's sign-in. */
    fun trackExit(
        inFirstLaunch: Boolean, category: UsageEvent.EventCategory, type: String, navFrom: String?,
        signInMethod: AccountHelper.SignInMethod?, existingAccount: Boolean, userCredential: AccountHelper.UserCredential?, success: Int
    ) {
        // target_id is "credential" only when the credential is stored; otherwise it is the
        // method's name, or null with no method.
        UsageEvent.create(UsageEvent.EventAction.exit, category)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.target_id, if (userCredential?.isStored == true) "credential" else signInMethod?.name)
            .set(UsageEvent.CommonEventData.method, when {
                // Leaving without a sign-in is described as on entry: unknown in first launch,
                // otherwise the current login state.
                success == 0 -> if (inFirstLaunch) UsageEvent.MethodEventData.unknown else getMethodEventData()
                // After a sign-in the account decides; for example success 1 with existingAccount
                // false gives new_user.
                existingAccount -> UsageEvent.MethodEventData.existing_user
                else -> UsageEvent.MethodEventData.new_user
            })
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    /**
     * Logged as a click, with the chosen method's name as the target and no type field.
     */
    fun trackEmailStart(inFirstLaunch: Boolean, category: UsageEvent.EventCategory, navFrom: String?, signInMethod: AccountHelper.SignInMethod) {
        UsageEvent.create(UsageEvent.EventAction.click, category)
            .set(UsageEvent.CommonEventData.target_id, signInMethod.name)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else getMethodEventData())
            .submit()
    }

    /**
     * Reads FlipboardManager at each call, so the answer changes once the user signs in.
     */
    fun getMethodEventData(): UsageEvent.MethodEventData =
        if (FlipboardManager.instance.isLoggedIn()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.anonymous_user

    /** Whether the device has no network to reach flap with. */
    fun isOffline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected != true
}
