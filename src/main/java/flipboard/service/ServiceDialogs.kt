/*
 * Builds and shows the dialogs for app updates, rate-me timing, session re-login, email
 * verification and profile privacy, and records usage events for how users answer them. Public
 * entry points read remote config from ConfigManager and state from the shared manager instance
 * and SharedPreferences, then build an AlertDialogFragment or similar dialog and attach one of the
 * nested listener or action classes. Those classes carry the follow-up work: starting activities,
 * issuing network calls on the io scheduler with results on the main thread, and submitting usage
 * events. Re-login relies on the manager's isReloggingIn flag, which showReloginDialog sets and
 * every ReloginDialogListener exit path clears.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.gui.ConfirmDialog
import flipboard.model.ConfigSetting
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import java.io.IOException
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import extensions.observeOnMain
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import services.TOKEN
import util.StringFormatter
import rxutil.LoggingSingleObserver
import torrilia.HelpNavigator
import torrilia.RateMeHelper
import ui.setTitleText
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Helpers for showing account, app update and email related dialogs to the user.
 */
object ServiceDialogs {
    /**
     * Recomputed on every read by turning the running app version string into a numeric code, so
     * comparisons against config versions are numeric rather than textual.
     */
    private val currentAppVersion: Long
        get() = FlipboardManager.instance.getVersionCode(FlipboardManager.instance.appVersion)

    /**
     * @return true if the minimum version is newer than the current app version.
     */
    private fun isMinimumVersionNewer(currentVersion: Long): Boolean {
        val minimumVersionString = ConfigManager.getConfig().appMinimumVersion
        // A missing minimum version in config yields false, so no forced update is ever shown
        // without one.
        return minimumVersionString != null && FlipboardManager.instance.getVersionCode(minimumVersionString) > currentVersion
    }

    /**
     * @return true if the latest version is newer than the current app version.
     */
    private fun isLatestVersionNewer(currentVersion: Long): Boolean {
        val latest = ConfigManager.getConfig().appLatestVersion
        return latest != null && FlipboardManager.instance.getVersionCode(latest) > currentVersion
    }

    /**
     * The shown count is read from "rate_me_shown_count" with a default of 0. With
     * maxTimesToDisplayRateMe 3, a count of 3 or more returns true. Nothing in this object
     * increments that counter.
     */
    fun isRateMeLimitReached(sharedPrefs: SharedPreferences): Boolean {
        val rateMeShownCount = sharedPrefs.getInt("rate_me_shown_count", 0)
        val config = ConfigManager.getConfig()
        return rateMeShownCount >= config.maxTimesToDisplayRateMe
    }

    @Throws(IOException::class)
    private fun saveProfilePrivacy(userInfo: UserInfo) {
        // Only a successful result updates and persists the local user. A failure throws, and when
        // called from the doOnNext in confirmAccountPrivacyChange, RxJava routes that exception
        // downstream so UpdateErrorConsumer runs.
        if (userInfo.success) {
            with(FlipboardManager.instance.user) {
                privateProfile = userInfo.privateProfile
                saveProfile()
            }
        } else {
            throw IOException("Error occurred during updateAccountProfile")
        }
    }

    /**
     * The event arrives pre-filled with success 0. Cancel submits it unchanged and the positive
     * button flips success to 1 first. timestamp holds the current version code captured when the
     * dialog was built.
     */
    class UpdateAppDialogListener(private val activity: Activity, private val event: UsageEvent, private val timestamp: Long) : DialogListener() {
        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            event.submit()
        }

        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val url = ConfigManager.getConfig().appDownloadURL
            if (url != null) {
                // When the nookDevice flag is set, a store-details intent with a fixed product
                // code is sent instead of opening the URL. Both routes run only when the config
                // has a download URL.
                if (FlipboardManager.nookDevice) {
                    val intent = Intent()
                    intent.action = "com.bn.sdk.shop.details"
                    val ean = "2940043906816"
                    intent.putExtra("product_details_ean", ean)
                    activity.startActivity(intent)
                } else {
                    val updateIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(updateIntent)
                }
            }
            // Success is recorded even when no URL was configured and nothing was launched.
            event[CommonEventData.success] = 1
            event.submit()
        }

        override fun onDismiss(dialog: DialogFragment) {
            super.onDismiss(dialog)
            // For a forced update, dismissing finishes the activity while the minimum version
            // still exceeds the captured version, so the user cannot continue past the dialog.
            if (isMinimumVersionNewer(timestamp)) {
                activity.finish()
            }
        }
    }

    /*
    This dialog tells the user we need them to provide an email address
     */
    class RequireEmailDialogListener(private val activity: FlipboardActivity) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            HelpNavigator.openContact(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Used as the positive-button callback of the confirm-email dialog built in
     * showEmailVerificationPrompt. The request runs on the io scheduler, and its success and error
     * consumers run on the main thread.
     */
    class EmailUpdateAction(
            private val email: String,
            private val activity: FlipboardActivity,
            private val sectionId: String?,
            private val navFrom: String
    ) : () -> Unit {
        override fun invoke() {
            FlipboardManager.instance.flapClient.getFlapService().updateEmail(email)
                    .subscribeOn(Schedulers.io())
                    .observeOnMain()
                    .doOnNext(EmailUpdateSuccessConsumer(activity, email))
                    .doOnError(EmailUpdateErrorConsumer(activity))
                    .subscribe(LoggingSingleObserver())
            // The click event is submitted right after subscribing, before any response arrives,
            // so it is logged whether or not the update succeeds.
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.method, "tap_send")
                set(CommonEventData.type, "confirm_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        }

        /**
         * On success, shows a follow-up prompt with the submitted email formatted into its
         * message, then logs the prompt's enter event.
         */
        class EmailUpdateSuccessConsumer(private val activity: FlipboardActivity, private val email: String) : Consumer<FlapObjectResult<String>> {
            override fun accept(t: FlapObjectResult<String>) {
                val emailInd = AlertDialogFragment()
                emailInd.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
                emailInd.setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, email))
                emailInd.setPositiveButton(R.string.verify_email_check_email_button)
                emailInd.setNegativeButton(R.string.not_now_button)
                // The listener gets the fragment itself so it can start the mail app from the
                // fragment's context.
                emailInd.setListener(ConfirmEmailPromptListener(emailInd))
                emailInd.show(activity, "confirm_success_dialog")
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
                    set(CommonEventData.type, "confirm_email_prompt")
                    submit()
                }
            }

            /**
             * Dismissal is logged as "not_now" and the positive button as "open_mail". Both use
             * the same event type so the two exits can be compared.
             */
            class ConfirmEmailPromptListener(private val builder: AlertDialogFragment) : DialogListener() {
                override fun onDismiss(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                        set(CommonEventData.type, "confirm_email_prompt")
                        set(CommonEventData.method, "not_now")
                        submit()
                    }
                }

                override fun onPositive(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                        set(CommonEventData.type, "confirm_email_prompt")
                        set(CommonEventData.method, "open_mail")
                        submit()
                    }
                    // makeMainSelectorActivity targets whichever app handles the email category.
                    // The new-task flag launches it as a separate task.
                    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    builder.startActivity(intent)
                }
            }
        }

        class EmailUpdateErrorConsumer(private val activity: FlipboardActivity) : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                // Every Throwable, whatever its cause, produces the same generic failure message.
                activity.dialogHelper.showFailure(activity.getString(R.string.something_wrong_error_message))
            }
        }
    }

    /**
     * Only logs the "tap_not_now" click; the dialog itself closes the prompt.
     */
    class ConfirmEmailNotNowAction(
            private val sectionId: String?,
            private val navFrom: String
    ) : () -> Unit {
        override fun invoke() {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.method, "tap_not_now")
                set(CommonEventData.type, "confirm_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        }
    }

    /**
     * Each exit path (positive result, negative, dismiss) clears isReloggingIn. This releases the
     * guard in showReloginDialog so a later expiry can prompt again.
     */
    class ReloginDialogListener(
            private val flipboardManager: FlipboardManager,
            private val keepOpen: Boolean,
            private val activity: FlipboardActivity,
            private val serviceId: String,
            private val entrySectionId: String?
    ) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val user = flipboardManager.user
            // The account is captured before login starts so that its id can be compared with the
            // account present after the login activity returns.
            val oldAccount = user.getAccount(serviceId)
            // Passing both a request code and a callback makes launchServiceLogin start the login
            // for a result. The lambda runs when that activity returns.
            launchServiceLogin(activity, serviceId, "usageSocialLoginOriginRelogin", entrySectionId, 200) { requestCode, resultCode, data ->
                flipboardManager.isReloggingIn = false
                dialog.dismiss()

                if (resultCode == Activity.RESULT_OK) {
                    val newAccount = user.getAccount(serviceId)
                    flipboardManager.log.info("relogin succeeded: old=$oldAccount, new=$newAccount")
                    // Example: old id "A" and new id "B" means a different account was signed in,
                    // so removeAccount(serviceId) runs. When the ids match, or either account is
                    // null, the new account (if any) is stored with setAccount.
                    if (oldAccount != null && newAccount != null && oldAccount.id != newAccount.id) {
                        // The login switched to a different account, so remove the old one.
                        user.removeAccount(serviceId)
                    } else {
                        newAccount?.let { user.setAccount(it) }
                    }

                    // Close all section activities
                    FlipboardActivity.forEachActivity(SectionActivity::class.java) { closeSection(it) }
                } else {
                    // Any result other than RESULT_OK, including a user cancel, finishes the
                    // calling activity unless keepOpen is true.
                    if (!keepOpen) {
                        activity.finish()
                    }
                    flipboardManager.log.info("relogin failed: $serviceId")
                }
            }
        }

        private fun closeSection(sectionActivity: SectionActivity) {
            sectionActivity.finish()
        }

        override fun onNegative(dialog: DialogFragment) {
            super.onNegative(dialog)
            flipboardManager.isReloggingIn = false
            dialog.dismiss()
            if (!keepOpen) {
                activity.finish()
            }
        }

        /**
         * Repeats the negative-button cleanup so that closing the dialog any other way also
         * releases the re-login flag and honors keepOpen.
         */
        override fun onDismiss(dialog: DialogFragment) {
            super.onDismiss(dialog)
            flipboardManager.isReloggingIn = false
            dialog.dismiss()
            if (!keepOpen) {
                activity.finish()
            }
        }
    }

    /**
     * Shows the dialog asking the user to update the app; it has no cancel button when the update is required.
     */
    fun showUpdateAppDialog(activity: Activity) {
        val emailInd = AlertDialogFragment()
        // The version code is captured once, so the forced decision below and the listener's
        // dismiss check compare against the same value.
        val timestamp = currentAppVersion
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        event[CommonEventData.type] = "update_app"
        event[CommonEventData.success] = 0
        emailInd.setListener(UpdateAppDialogListener(activity, event, timestamp))
        emailInd.setPositiveButton(R.string.update_button)
        // When the minimum version is newer, no cancel button is added and the event is tagged
        // "forced". Otherwise a cancel button makes the update optional.
        if (isMinimumVersionNewer(timestamp)) {
            event[CommonEventData.display_style] = "forced"
        } else {
            emailInd.setNegativeButton(R.string.cancel_button)
        }
        emailInd.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        // The cast fails with ClassCastException for any Activity that is not a FlipboardActivity.
        emailInd.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    @JvmOverloads
    @JvmStatic
    fun launchServiceLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String, entrySectionId: String? = null, requestCode: Int? = null, onActivityResult: FlipboardActivity.ActivityResultListener? = null) {
        val intent: Intent
        // Two token service names route to GenericFragmentActivity with a fixed title and numeric
        // screen id, and only the second also gets "extra_service_id". Every other service opens
        // ServiceLoginActivity. entrySectionId is passed only on that last route and only when
        // non-null.
        if (serviceId == TOKEN.mastodon.name) {
            intent = GenericFragmentActivity.createIntent(flipboardActivity, "Mastodon (beta)", 28, navFrom)
        } else if (serviceId == TOKEN.pixelfed.name) {
            intent = GenericFragmentActivity.createIntent(flipboardActivity, "Pixelfed (beta)", 29, navFrom)
            intent.putExtra("extra_service_id", serviceId)
        } else {
            intent = Intent(flipboardActivity, ServiceLoginActivity::class.java)
            intent.putExtra("service", serviceId)
            intent.putExtra("extra_usage_login_opened_from", navFrom)
            if (entrySectionId != null) {
                intent.putExtra("extra_entry_section_id", entrySectionId)
            }
        }

        // Both a request code and a callback are needed for a result launch. If either is null,
        // the activity is started plainly and no result is delivered.
        if (requestCode != null && onActivityResult != null) {
            flipboardActivity.launchActivityForResult(intent, requestCode, onActivityResult)
        } else {
            flipboardActivity.startActivity(intent)
        }
    }

    /**
     * Shows a dialog asking the user to log in to the given service again, unless a re-login is already in progress.
     *
     * @param activity the activity
     * @param serviceId the service id
     * @param message (optional) message for re-login prompt
     */
    fun showReloginDialog(activity: FlipboardActivity, serviceId: String?, entrySectionId: String?, message: String?,
                          /** When false, the activity is finished if the re-login is cancelled or fails. */
                          keepOpen: Boolean
    ) {
        val flipboardManager = FlipboardManager.instance
        val log = flipboardManager.log
        log.debug("relogin $serviceId, isReloggingIn=${flipboardManager.isReloggingIn}")
        // Nothing happens for a null serviceId or while a re-login is already in progress. If the
        // activity is not started, the flag stays false, so a later call can still prompt.
        if (serviceId != null && !flipboardManager.isReloggingIn) {
            val service = flipboardManager.getServiceById(serviceId)
            if (activity.isStarted) {
                flipboardManager.isReloggingIn = true
                val emailInd = AlertDialogFragment()
                // The dialog is not cancelable, so the user must pick a button. The listener still
                // handles onDismiss.
                emailInd.setCancelable(false)
                // A caller-supplied message wins. Otherwise the session-expired template is filled
                // with the service's display name.
                emailInd.setMessage(message
                        ?: StringFormatter.format(flipboardManager.context.getString(R.string.session_expired_message_format), service.name))
                emailInd.setNegativeButton(R.string.cancel_button)
                emailInd.setPositiveButton(R.string.ok_button)
                emailInd.setListener(ReloginDialogListener(flipboardManager, keepOpen, activity, serviceId, entrySectionId))
                emailInd.show(activity.supportFragmentManager, "relogin")
            }
        }
    }

    /**
     * Shows a dialog prompting the user to make their profile public, with a given calling reason.
     */
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, forReason: String) {
        val publicProfileDialog = AlertDialogFragment()
        // Only the exact reason "comment" selects the comment title; any other value gets the post
        // title. The message is the same in both cases.
        publicProfileDialog.setTitle(if ("comment" == forReason) R.string.public_profile_to_comment_title else R.string.public_profile_to_post_title)
        publicProfileDialog.setMessage(R.string.public_profile_to_comment_message)
        publicProfileDialog.setPositiveButton(R.string.public_profile_to_comment_make_public)
        publicProfileDialog.setNegativeButton(R.string.not_now_button)
        publicProfileDialog.setListener(MakeProfilePublicListener(publicProfileDialog))
        publicProfileDialog.show(activity, "make_profile_public")
    }

    class MakeProfilePublicListener(private val builder: AlertDialogFragment) : DialogListener() {
        /**
         * The fragment's own context is used to open the account settings screen where the profile
         * can be made public.
         */
        override fun onPositive(dialog: DialogFragment) {
            // Navigate to update account page
            builder.startActivity(Intent(builder.context, UpdateAccountActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Shows a dialog asking the user to confirm that they want to make their account private or public.
     */
    fun confirmAccountPrivacyChange(context: Context, isPrivate: Boolean, onUpdateBegin: () -> Unit, onUpdateEnd: () -> Unit, onUpdateCancel: () -> Unit) {
        // Returns immediately when the profile is already in the requested state. No callback is
        // invoked in that case, including onUpdateCancel.
        if (FlipboardManager.instance.user.privateProfile == isPrivate) {
            return
        }
        with(MaterialAlertDialogBuilder(context)) {
            setTitleText(if (isPrivate) R.string.private_account_confirm_alert_title else R.string.public_account_confirm_alert_title)
            setMessage(if (isPrivate) R.string.private_account_confirm_alert_message else R.string.public_account_confirm_alert_message)
            // onUpdateBegin runs before the request is sent. onUpdateEnd runs only on completion,
            // and onUpdateCancel runs on error, on the negative button or when the dialog is
            // cancelled.
            setPositiveButton(if (isPrivate) R.string.private_account_confirm_button else R.string.ok_button) { _, _ ->
                onUpdateBegin.invoke()
                FlipboardManager.instance.flapClient.getFlapService().proxyUpdateAccountProfilePrivacy(isPrivate)
                        .subscribeOn(Schedulers.io())
                        .observeOnMain()
                        .doOnNext(UserProfileSaveConsumer)
                        .doOnError(UpdateErrorConsumer(onUpdateCancel, context))
                        .doOnComplete { onUpdateEnd.invoke() }
                        .subscribe(LoggingSingleObserver())
            }
            setNegativeButton(R.string.cancel_button) { _, _ ->
                onUpdateCancel.invoke()
            }
            setOnCancelListener { onUpdateCancel.invoke() }
            show()
        }
    }

    /**
     * A stateless singleton that delegates to saveProfilePrivacy, so a failed result surfaces as a
     * stream error.
     */
    object UserProfileSaveConsumer : Consumer<UserInfo> {
        override fun accept(t: UserInfo) {
            saveProfilePrivacy(t)
        }
    }

    class UpdateErrorConsumer(private val onUpdateCancel: () -> Unit, private val context: Context) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // The caller's cancel callback always runs. The failure dialog appears only when the
            // context is a FlipboardActivity; any other context gets no visible message.
            onUpdateCancel.invoke()
            (context as? FlipboardActivity)?.dialogHelper?.showFailure(context.getString(R.string.generic_social_error_message_generic))
        }
    }

    /**
     * Decides at startup whether to show the update dialog and whether the rate-me prompt is due.
     * Both checks share the "rate_time" preference, which is read once here, before the update
     * branch may overwrite it.
     */
    fun showStartupPrompts(activity: Activity) {
        val fm = FlipboardManager.instance
        val launchCount = fm.launchCount
        val config = ConfigManager.getConfig()
        val now = System.currentTimeMillis()
        val prefs = fm.preferences
        val lastUpdateAlertTime = prefs.getLong("rate_time", 0)
        val alertCount = prefs.getInt("update_alert_count", 0)
        // true once the configured maximum number of update alerts has been shown
        val overRate = config.maxUpdateAlerts > 0 && alertCount >= config.maxUpdateAlerts
        val timeNow = currentAppVersion

        // check for app updates
        if (!overRate && lastUpdateAlertTime < now - DateUtils.DAY_IN_MILLIS && launchCount > config.minLaunchesToDisplayUpdate) {
            // is there an update?
            if (isLatestVersionNewer(timeNow) || isMinimumVersionNewer(timeNow)) {
                // The time and count are persisted before the dialog is shown, so an alert counts
                // toward the cap even if the user ignores it.
                prefs.edit()
                        .putLong("rate_time", now)
                        .putInt("update_alert_count", alertCount + 1)
                        .apply()
                showUpdateAppDialog(activity)
            }
        }
        val rateMeReady = RateMeHelper.isReady
        // A missing appRatingURL short-circuits the check, so checkConditionForShowRate and its
        // possible preference write never run.
        val showRateMeAppPopup = config.appRatingURL != null
                && checkConditionForShowRate(prefs, fm, now, config, lastUpdateAlertTime, launchCount, rateMeReady)
        if (showRateMeAppPopup) {
            // Only marks RateMeHelper as shown; no rating dialog is built in this object.
            RateMeHelper.markShown(true)
        }
    }

    fun showEmailVerificationPrompt(activity: FlipboardActivity, sectionId: String?, userName: String?, email: String?, forReason: String, navFrom: String) {
        // With no usable email, the user can only be sent to support. With an email, they are
        // asked to verify it.
        if (email.isNullOrEmpty()) {
            //email is null or empty
            val noEmailDialog = AlertDialogFragment()
            noEmailDialog.setMessage(if ("comment" == forReason) R.string.require_email_address_to_comment else R.string.require_email_address_to_post)
            noEmailDialog.setPositiveButton(R.string.settings_contact_support)
            noEmailDialog.setNegativeButton(R.string.not_now_button)
            noEmailDialog.setListener(RequireEmailDialogListener(activity))
            noEmailDialog.show(activity, "require_email")
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.type, "require_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        } else {
            // The email and userName are formatted into the message, and the buttons are wired to
            // the action objects that send the update or log the refusal.
            with(ConfirmDialog.create(activity,
                    activity.getString(R.string.confirm_email_header_title),
                    activity.getString(if ("comment" == forReason) R.string.confirm_email_to_comment else R.string.confirm_email_to_post_message,
                            email,
                            userName))) {
                setPositiveButton(R.string.verify_email_verify_email_button,
                        EmailUpdateAction(email, activity, sectionId, navFrom))
                setNegativeButton(R.string.not_now_button,
                        ConfirmEmailNotNowAction(sectionId, navFrom))
                show()
            }
            // The display event is logged in both branches. Only its type differs ("require_email"
            // versus "confirm_email").
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.type, "confirm_email")
                set(CommonEventData.section_id, sectionId)
                set(CommonEventData.nav_from, navFrom)
                submit()
            }
        }
    }

    /**
     * The when branches are checked in order and the first match wins. Only a call that passes
     * every gate defers to rateMeReady.
     */
    private fun checkConditionForShowRate(prefs: SharedPreferences, fm: FlipboardManager, timeLong: Long, config: ConfigSetting, rateTime: Long, launchCount: Int, rateMeReady: Boolean): Boolean {
        //check if it's time to ask for rate
        val state = prefs.getString("rate_state", null)
        val launch = prefs.getInt("rate_launch", 0)

        //check if rate state is set in prefs
        val rateStateSet = state != null && (state == "no" || state == "yes") 
        val rateMeLimitReached = isRateMeLimitReached(prefs)
        return when {
            rateStateSet || rateMeLimitReached -> {
                false
            }
            // With no stored time yet, the current launch count and time become the baseline and
            // this call returns false. The next call measures from that baseline.
            rateTime == 0L -> {
                prefs.edit()
                        .putInt("rate_launch", launchCount)
                        .putLong("rate_time", timeLong)
                        .apply()
                false
            }
            // Example: with minTimeToDisplayRateMeAfterRateLater of 86400 seconds, the prompt
            // stays suppressed until 86,400,000 ms after rateTime.
            state != null && state == "later" && timeLong < rateTime + TimeUnit.SECONDS.toMillis(config.minTimeToDisplayRateMeAfterRateLater) -> {
                false
            }
            timeLong < rateTime + TimeUnit.SECONDS.toMillis(config.minTimeToDisplayRateMe) -> {
                false
            }
            // Example: with a baseline launch of 10 and minLaunchesToDisplayRateMe 5, launchCount
            // 12 returns false because 12 < 15, while launchCount 15 passes this gate.
            launchCount < launch + config.minLaunchesToDisplayRateMe -> {
                false
            }
            else -> {
                rateMeReady
            }
        }
    }

}
