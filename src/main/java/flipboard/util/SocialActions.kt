/*
 * Carries out the social actions a user can take on feed items, sections, comments and authors:
 * liking, sharing, flipping, muting, blocking, flagging, voting and magazine edits. Most public
 * methods follow the same path. They check network or login state, may show a confirmation or
 * login dialog built from AlertDialogFragment and a DialogListener, then send a request through
 * flapClient or socialClient and report the outcome with toasts, snackbars and UsageEvent
 * submissions. Several login-gated methods call themselves again from the login result callback,
 * so the action resumes only after a successful login. Share targets are ranked by per-target
 * counters in flipboardManager.preferences, which each pick increments.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import com.flipboard.flip.ItemFlipPresenter
import com.google.android.material.snackbar.Snackbar
import dialogs.DialogListener
import dialogs.AlertDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.SocialFormatter
import flipboard.gui.section.ItemLinkOpener
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.AdLogger
import flipboard.service.ConfigManager
import flipboard.service.DialogHelper
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.service.loggedInService
import flipboard.service.Section
import flipboard.service.ServiceObserver
import flipboard.service.SocialClient
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import membership.MembershipPrompts
import helpers.AttributionFormatter
import flipboard.app.ErrorReporter
import helpers.MagazineEditor
import torrilia.SectionRouter
import torrilia.LayoutUtils
import torrilia.TorriLiaManager
import json.JsonUtil
import ads.reporting.MagazineActions
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import rxutil.LifecycleBinder
import rxutil.LoggingSingleObserver
import sharing.ShareHelper
import androidx.core.text.HtmlCompat
import usage.ItemTracker
import util.CollectionUtil
import util.StringFormatter
import java.lang.ref.WeakReference

/**
 * Keeps no per-call state; the activity, section and item travel as parameters, and the nested
 * observers and listeners hold what a later callback needs.
 */
object SocialActions {
    /**
     * Shared logger for the share and like observers below; each log call builds its tag as
     * FlipLog.tag alone when this is FlipLog.main, otherwise as FlipLog.tag plus ": " and the
     * logger name.
     */
    val log: FlipLog = FlipLog.create("SocialHelper")
    /**
     * Read once when the object is first initialised and then reused by every method and by nested
     * classes such as RemoveFromMagazineObserver.
     */
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /**
     * Builds one MutedAuthor from the given fields, passing nulls through unchanged, and hands it
     * to the user as a one-element list; serviceName defaults to "flipboard" when the caller
     * leaves it out, as reportFlaggedComment does.
     */
    fun muteAuthor(authorUsername: String?, authorID: String?, authorDisplayName: String?, serviceName: String? = "flipboard") {
        val mutedAuthor: UserState.TargetAuthor = UserState.MutedAuthor()
        mutedAuthor.authorUsername = authorUsername
        mutedAuthor.authorDisplayName = authorDisplayName
        mutedAuthor.authorID = authorID
        mutedAuthor.serviceName = serviceName
        flipboardManager.user.muteAuthors(listOf(mutedAuthor))
    }

    /**
     * Opens a feed item in a detail view, preferring an explicit detail section link when the item
     * carries one.
     */
    @JvmStatic
    fun openItem(item: FeedItem, act: FlipboardActivity, from: String) {
        val contentItem = item.primaryItem
        // Returns early, so an item with a detail link skips the status-referral wiring below.
        contentItem.detailSectionLink?.let {
            ItemLinkOpener.fromLink(it).open(act, from)
            return
        }
        // For status items, the first child that has no referredByItems gets the primary item as
        // its only referrer, so the opened child keeps a link back to the status; children that
        // already have referrers are left alone.
        contentItem.takeIf { it.isStatus }?.let {
            item.items?.firstOrNull { it.referredByItems == null }
                ?.let { it.referredByItems = listOf(contentItem) }
        }
        // Without a detail link, the item is wrapped in a fresh Section built around its primary
        // item and opened from there.
        ItemLinkOpener.create(Section(item, contentItem)).open(act, from)
    }

    /**
     * Sends plain text through the system chooser; the text is run through HtmlCompat.fromHtml and
     * flattened to a string, so markup such as "<BR/>" becomes line breaks rather than literal
     * tags.
     */
    @JvmStatic
    fun shareText(context: Context, subject: String?, text: String?, sender: IntentSender?) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            if (subject != null) {
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (text != null) {
                putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
            }
        }
        // The three-argument createChooser that reports the chosen target to an IntentSender
        // exists from API 22, so on older devices the sender is dropped and its receiver is never
        // notified.
        if (Build.VERSION.SDK_INT >= 22) {
            context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.invite_others), sender))
        } else {
            context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.invite_others)))
        }
    }

    /**
     * Shares an item through its own social service, asking the user to log in to that service
     * first when no logged-in account exists for it.
     */
    @JvmStatic
    fun shareAfterLogin(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        // The network check runs before the activity check, so with refresh off a null activity
        // returns silently and a non-null one gets a failure toast.
        if (!FlipboardManager.instance.refreshPolicy.isRefreshOn) {
            activity?.let { FeedbackToast.showFailureToast(it, it.resources.getString(R.string.network_not_available)) }
            return
        }
        // An inactive or null activity ends the call without any dialog or share.
        if (activity != null && activity.isActive) {
            val primaryItem = feedItem.primaryItem
            val service = flipboardManager.getServiceById(primaryItem.service)

            // With no logged-in account for the item's service, a confirmation dialog leads to
            // ServiceLoginActivity, and share options open only when that login returns RESULT_OK;
            // cancelling the dialog or the login ends the flow.
            if (primaryItem.loggedInService() == null) {
                AlertDialogFragment().apply {
                    setTitle(R.string.login_alert_title)
                    setMessage(SocialFormatter.shareLoginMessage(activity, service))
                    setNegativeButton(R.string.cancel_button)
                    setPositiveButton(R.string.ok_button)
                    setListener(object : DialogListener() {
                        override fun onPositive(dialog: DialogFragment) {
                            val loginIntent = Intent(activity, ServiceLoginActivity::class.java).apply {
                                putExtra("service", service.id)
                                putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                            }
                            activity.launchActivityForResult(loginIntent, 201) { _, resultCode, _ ->
                                if (resultCode == Activity.RESULT_OK) {
                                    showShareOptions(activity, section, primaryItem, navFrom)
                                }
                            }
                        }
                    })
                    show(activity.supportFragmentManager, "login")
                }
            } else {
                // Note that the primary item, not the wrapping feedItem, is what gets shared on
                // both paths.
                showShareOptions(activity, section, primaryItem, navFrom)
            }
        }
    }

    /**
     * Asks the user to log in to an arbitrary config service and reports the outcome to
     * loginObserver.
     */
    @JvmStatic
    fun requestLogin(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {
        // Prompt the user to log in to the service and proceed.
        AlertDialogFragment().apply {
            setTitle(R.string.login_alert_title)
            setMessage(StringFormatter.format(activity.getString(R.string.login_alert_generic_action_msg), cService.name))
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.ok_button)
            setListener(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    val loginIntent = Intent(activity, ServiceLoginActivity::class.java).apply {
                        putExtra("service", cService.id)
                        putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                    }
                    activity.launchActivityForResult(loginIntent, 0) { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            // RESULT_OK alone is not taken as success: the observer receives
                            // whether an account for the service now exists, so it can get false;
                            // on any other result code it is never called.
                            loginObserver.onLogin(SocialActions.flipboardManager.user.getAccount(cService.id) != null, cService)
                        }
                    }
                }
            })
            show(activity, "login")
        }
    }

    /**
     * Shows a bottom sheet of share targets for an item, logs the tap, and while the sheet is up
     * optionally swaps the content background to the theme's default color.
     */
    fun shareItem(activity: FlipboardActivity?, item: FeedItem?, section: Section?, navFrom: String, titleRes: Int = R.string.share_button, changeBackground: Boolean = true, ignoreShareDialogTypes: Boolean = false) {
        // Returns quietly for a null or inactive activity, but a null item is reported as an error
        // because the caller had an activity ready to share from.
        if (activity == null || !activity.isActive) {
            return
        }
        if (item == null) {
            ErrorReporter.report(IllegalArgumentException("Item is null when trying to share using intent"))
            return
        }
        // The tap is logged before any target is chosen, with category section for section items
        // and item otherwise.
        ItemTracker.createItemEvent(
            if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_share,
            section, item, null
        ).let {
            it.set(UsageEvent.CommonEventData.nav_from, navFrom)
            it.submit()
        }
        // Package names listed here are filtered out of the picker in setFilter below, so neither
        // this app's own builds nor the bluetooth and NFC handlers appear as share targets.
        val blacklist = arrayListOf("flipboard.app", "flipboard.internal", "flipboard.app.debug", "flipboard.cn", "flipboard.cn.internal", "flipboard.cn.internal.debug", "com.android.bluetooth", "com.android.nfc")
        val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(ConfigServiceRegistry.servicesById.size)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            flags = 524288
        }
        // Every pick reuses this same base intent; shareWithActivity turns it into a concrete
        // intent for the chosen target.
        val sheet = IntentPickerSheetView(activity, intent, titleRes, IntentPickerSheetView.OnIntentPickedListener { info -> shareWithActivity(item, section, intent, activity, navFrom, ignoreShareDialogTypes, info) })
        sheet.setFilter { info -> !blacklist.contains(info.componentName.packageName) }
        sheet.setMixins(mixins)
        // Targets are sorted by past use, most used first, with alphabetical order among targets
        // that have never been used (see compareActivityUsage).
        sheet.setSortMethod(activityComparator)
        // Tablets get a sheet only as wide as its content; phones get a full-width sheet.
        sheet.layoutParams = FrameLayout.LayoutParams(if (flipboardManager.isTablet) FrameLayout.LayoutParams.WRAP_CONTENT else FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The sheet first peeks at half the bottom sheet layout's height, for example 600 px on a
        // 1200 px layout.
        activity.bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
        activity.bottomSheetLayout.showWithSheetView(sheet)
        // The original background is captured before any change so the listener below can put it
        // back.
        val background = activity.contentView.background
        if (changeBackground) {
            activity.contentView.background = ColorDrawable(CollectionUtil.resolveThemeColor(activity, R.attr.backgroundDefault))
        }
        // The listener removes itself the first time the sheet reaches HIDDEN, so each shareItem
        // call restores the background exactly once and leaves no listener behind.
        activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
            override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                if (state == BottomSheetLayout.State.HIDDEN) {
                    if (changeBackground) {
                        activity.contentView.background = background
                    }
                    activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                }
            }
        })
    }

    /**
     * Runs when the user picks a share target: counts the pick, tags certain section URLs for
     * tracking, performs the share, fires ad share tracking and closes the sheet.
     */
    private fun shareWithActivity(item: FeedItem, section: Section?, intent: Intent, activity: FlipboardActivity, navFrom: String, ignoreShareDialogTypes: Boolean, info: IntentPickerSheetView.ActivityInfo) {
        // The pick is counted before the URL is checked, so a share that fails for lack of a URL
        // still raises the target's rank.
        recordShareUsage(info)
        var sourceURL = item.sourceURL
        if (!TextUtils.isEmpty(sourceURL)) {
            // Only section items whose URL contains the host fragment checked here get extra query
            // parameters; other URLs are shared as they are.
            if (item.isSection && sourceURL != null && sourceURL.contains("news.example")) {
                // Curator sections are those whose id starts with "auth/" in any case; for example
                // "AUTH/abc" gives utm_medium=curator_share, any other id gives utm_medium=share,
                // and a null section counts as not curated.
                val isCuratorSection = section?.sectionId?.startsWith("auth/", ignoreCase = true) ?: false
                val sourceUri = sourceURL.toHttpUrlOrNull()
                // If the URL does not parse, toHttpUrlOrNull returns null and the elvis keeps the
                // original string, so parsing never blocks the share.
                sourceURL = sourceUri?.newBuilder()?.addQueryParameter("from", "share")?.addQueryParameter("utm_source", "flipboard")?.addQueryParameter("utm_medium", if (isCuratorSection) "curator_share" else "share")?.toString() ?: sourceURL
                // Writes the tagged URL back onto the item itself, so later readers of this item
                // see the tagged value.
                item.sourceURL = sourceURL
            }
            // The loading dialog appears on subscribe and doFinally dismisses it on both success
            // and error; errors also raise a failure toast.
            ShareHelper.shareWithIntent(activity, section, item, info.getConcreteIntent(intent), navFrom, ignoreShareDialogTypes)
                    .doOnSubscribe { DialogHelper.showLoadingDialog(activity) }
                    .doFinally { DialogHelper.dismissDialogSafely(activity, "loading") }
                    .doOnError { FeedbackToast.showFailureToast(activity, activity.getString(R.string.share_error_title)) }
                    .subscribe(LoggingSingleObserver())
        } else {
            FeedbackToast.showFailureToast(activity, activity.getString(R.string.share_error_title))
            // The report carries the navigation origin and the item serialised as JSON.
            ErrorReporter.report(IllegalArgumentException("Source URL is null when trying to share"), "Opened from $navFrom\n\n" + JsonUtil.toJson(item))
        }
        // Ad share tracking runs on both branches, including the one where sharing failed for lack
        // of a URL, and only when the item has a flint ad and a share metric.
        val flintAd = item.flintAd
        val metricValues = item.adMetricValues
        if (flintAd != null && metricValues != null && metricValues.share != null) {
            AdLogger.logTrackingEvent(metricValues.share, flintAd, true, false)
        }
        // The sheet is dismissed whether or not the share started.
        activity.bottomSheetLayout.dismissSheet()
    }

    /**
     * Opens a URL in the item-flip screen, asking for an app account login first when the router
     * requires one.
     */
    @JvmStatic
    fun openFlipboardItem(context: Context, url: String, section: Section?, navFrom: String, flipSource: String? = null) {
        // A context that is not a FlipboardActivity cannot launch the login for a result, so it
        // opens the URL directly even when login is required.
        if (!SectionRouter.isLoginRequired() || (context !is FlipboardActivity)) {
            context.startActivity(ItemFlipPresenter.urlShareIntent(context, url, section, navFrom, flipSource))
            return
        }
        AccountLoginActivity.launchForResult(context, navFrom, null) { result ->
            if (result.isSuccess) {
                // On success the method calls itself again, so the login check runs a second time
                // before the URL opens.
                openFlipboardItem(context, url, section, navFrom, flipSource)
            }
        }
    }

    /**
     * Starts flipping an item into a magazine, logging the tap and gating on app login unless the
     * user is in the briefing-plus mode.
     */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, targetServiceId: String, section: Section?, rootItem: FeedItem, navFrom: String, loginSource: String?, ignoreShareDialogTypes: Boolean = false, trackTap: Boolean = true) {
        // The retry after login passes trackTap=false, so one user tap produces one flip event
        // even when it passes through the login screen.
        if (trackTap) {
            val feedType = section?.feedType
            val event = ItemTracker.createFlipEvent(feedType, navFrom)
            event.submit()
        }
        when {
            // Briefing-plus users go straight to the flip, skipping the login check that follows.
            flipboardManager.isBriefingPlus -> startItemFlip(activity, targetServiceId, section, rootItem, navFrom, ignoreShareDialogTypes)
            SectionRouter.isLoginRequired() -> AccountLoginActivity.launchForResult(activity, navFrom, null) { result ->
                if (result.isSuccess) {
                    flipItem(activity, targetServiceId, section, rootItem, navFrom, loginSource, ignoreShareDialogTypes, false)
                }
            }
            else -> startItemFlip(activity, targetServiceId, section, rootItem, navFrom, ignoreShareDialogTypes)
        }
    }

    /**
     * After a like, offers a snackbar for following the item's author when the user can follow
     * that author but does not yet.
     */
    @SuppressLint("ShowToast", "WrongConstant")
    private fun showAuthorFollowSnackbar(activity: FlipboardActivity, item: FeedItem, view: View) {
        // Items with social context get no follow prompt.
        if (item.hasSocialContext()) {
            return
        }
        val authorSectionLink = item.authorSectionLink
        // The item's own author link wins; the primary item's link is the fallback, and with
        // neither the method returns.
        val link = authorSectionLink ?: item.primaryItem.authorSectionLink
        if (link == null) return
        val user = FlipboardManager.instance.user
        // A null remote id becomes an empty string so the lookup always gets a non-null id.
        val section = user.getSectionById(link.remoteid.orEmpty(), link.feedType, link.title, "flipboard", link.imageURL, false)
        // The prompt appears only for sections the user is allowed to follow and does not already
        // follow.
        if (section.canFollow(user) && !section.isFollowing) {
            try {
                // When the TorriLia API is disabled the snackbar is built here; otherwise
                // TorriLiaManager shows its own version.
                if (ConfigManager.getConfig().disableTorriLiaApi) {
                    // Set by the Follow action and read in onDismissed, so the exit event records
                    // target_id=accept only when the user tapped Follow.
                    var actionTaken = false
                    // Start time for time_spent on the exit event; for example, a dismissal 3000
                    // ms after this point logs 3000.
                    val currentTimeMillis = System.currentTimeMillis()
                    val followSnackbar = Snackbar.make(view, activity.getString(R.string.like_feedback_see_more_from_publisher, link.title), 4500)
                            .setAction(activity.getString(R.string.social_button_follow)) {
                                user.followSection(section, true, true, "snackbar", null, null, null, null)
                                LayoutUtils.showSnackbar(it, activity.getString(R.string.section_followed_toast_message, link.title), -1)
                                actionTaken = true
                            }
                    followSnackbar.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                                set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                                set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
                                set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - currentTimeMillis)
                                if (actionTaken) {
                                    set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
                                }
                                submit()
                            }
                        }
                    })
                    // 4.5 sec
                    followSnackbar.show()
                    // This enter event pairs with the exit event submitted from onDismissed, and
                    // both share type, display style and item type.
                    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
                    event.submit()
                } else {
                    TorriLiaManager.showLikeFeedbackSnackbar(activity, view, link)
                }
            } catch (e: IllegalArgumentException) {
                ErrorReporter.report(e, "activity active: ${activity.isActive}")
            }
        }
    }

    /**
     * Orders share targets by how often each was picked, falling back to label order when neither
     * has been used.
     */
    private fun compareActivityUsage(first: IntentPickerSheetView.ActivityInfo, second: IntentPickerSheetView.ActivityInfo): Int {
        // Counters are stored as ints and widened to Long; a missing key reads as 0.
        val firstTimesUsed: Long = flipboardManager.preferences.getInt(timesUsedKey(first), 0).toLong()
        val secondTimesUsed: Long = flipboardManager.preferences.getInt(timesUsedKey(second), 0).toLong()
        // Falls back to label order only when both counts are zero or less; for example, A used 3
        // times against B used 0 takes the count branch, where 0.compareTo(3) is -1, so A sorts
        // first.
        return if (firstTimesUsed <= 0 && secondTimesUsed <= 0) {
            first.label.compareTo(second.label)
        } else {
            // The higher count first; equal counts compare equal.
            secondTimesUsed.compareTo(firstTimesUsed)
        }
    }

    /**
     * Decides whether a comment is another person's comment on the "flipboard" service that a
     * signed-in user can act on.
     */
    @JvmStatic
    fun isFlipboardComment(commentary: Commentary): Boolean {
        val service = commentary.service
        val isFromFlipboard = service != null && service.equals("flipboard", ignoreCase = true)
        val userid = commentary.userid
        val isUsersComment = userid != null && userid == FlipboardManager.instance.user.uid
        // All four conditions must hold: a non-anonymous user, a service equal to "flipboard" in
        // any case, a non-null comment id, and a commenter other than the current user; for
        // example, the user's own "Flipboard" comment returns false.
        return !FlipboardManager.instance.user.isAnonymous() && isFromFlipboard && commentary.id != null && !isUsersComment
    }

    /**
     * Sends a like or unlike through socialClient, setting the item's flag optimistically and
     * reverting it if the service reports an error.
     */
    @JvmStatic
    fun setItemLiked(service: ConfigService, contentItem: FeedItem, liked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        // The confirmation toast is shown only for likes and only when the service defines a
        // past-tense like title; unlikes get no toast.
        val likeAlertTitle = service.pastTenseLikeAlertTitle()
        if (liked && likeAlertTitle != null) {
            // Posted to the main thread because the toast and the content view's height are view
            // work.
            FlipboardManager.instance.postOnMainThread {
                val toast: FeedbackToast = activity.dialogHelper
                toast.showWithIcon(0, likeAlertTitle)
                activity.contentView?.let {
                    // Anchors the toast near the top at one sixth of the content height; a 1200 px
                    // content view places it 200 px down.
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, it.height / 6)
                }
            }
        }

        // Handles the user-facing outcome: logs success, and on error logs and shows a like/unlike
        // failure toast.
        val postCallback: ServiceObserver = object : ServiceObserver() {
            override fun onError(msg: String) {
                val logger = SocialActions.log
                if (logger.isEnabled) {
                    Log.w(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "failed to " + (if (liked) "like" else "unlike") + " item: " + msg)
                }
                val errorText = SocialFormatter.likeErrorMessage(activity, service, liked)
                FeedbackToast.showFailureToast(activity, errorText)
            }

            override fun getActivity(): FlipboardActivity = activity

            override fun onSuccess(obj: Map<String, Any>) {
                val logger = SocialActions.log
                if (logger.isEnabled) {
                    Log.i(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "successful " + (if (liked) "like" else "unlike") + ", obj: " + obj)
                }
            }
        }
        // likeCallback reaches postCallback only through this weak reference, so its logging and
        // error toast are skipped if postCallback has already been collected when the response
        // arrives.
        val callbackRef = WeakReference(postCallback)
        val primaryItem = contentItem.primaryItem
        // The flag flips before the request is sent, so the UI shows the new state at once;
        // onError and onServiceError set it back to !liked.
        primaryItem.isLiked = liked
        val likeCallback: ServiceObserver = object : ServiceObserver() {
            override fun getActivity(): FlipboardActivity = activity

            override fun onSuccess(obj: Map<String, Any>) {
                // Usage is logged only on success, as like or unlike depending on the requested
                // state.
                val event: UsageEvent = ItemTracker.createItemEvent(
                    UsageEvent.EventCategory.item,
                    if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, contentItem, contentItem.service
                )
                // For section items, the section's remote id goes into the method field of the
                // event.
                if (contentItem.isSection) {
                    event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit(true)
                val adMetricValues = contentItem.adMetricValues
                // Ad like tracking fires only for likes, never for unlikes.
                if (liked && adMetricValues != null) { AdLogger.logTrackingEvent(adMetricValues.like, contentItem.flintAd, true, false) }
                FlipboardManager.instance.user.onItemLiked(liked)
                callbackRef.get()?.onSuccess(obj)
            }

            override fun onError(msg: String) {
                primaryItem.isLiked = !liked
                callbackRef.get()?.onError(msg)
            }

            override fun onServiceError(service: String, errorMessage: String) {
                primaryItem.isLiked = !liked
                callbackRef.get()?.onServiceError(service, errorMessage)
            }
        }

        val user = flipboardManager.user

        // The request goes out through socialClient with likeCallback; postCallback is reached
        // only through the weak reference above.
        flipboardManager.socialClient.likeItem(user, liked, section, primaryItem, likeCallback)
    }

    /**
     * Invites someone to contribute to a magazine by sharing an HTML-formatted invitation through
     * the system chooser, with a broadcast receiver told which target was chosen.
     */
    @JvmStatic
    fun inviteContributor(callingActivity: FlipboardActivity, authorDisplayName: String, title: String, inviteLink: String, magazineLink: String, remoteId: String, headerImageUrl: String?, navFrom: String) {
        val subjectLine = StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format), authorDisplayName, title)
        val footer = StringFormatter.format(callingActivity.getString(R.string.email_body_footer_format), "https://short.example/now")
        // The body is the invite text, three HTML line breaks, then the footer; the body format
        // receives inviteLink twice and magazineLink twice, so its placeholders must match that
        // order.
        val body = StringFormatter.format("%s<BR/><BR/><BR/>%s", StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format), authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink), footer)
        val senderIntent = InviteContributorReceiver.createIntent(callingActivity, remoteId, headerImageUrl, inviteLink, navFrom)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent with the
        // current remote id and link, and FLAG_IMMUTABLE keeps the chooser from altering it.
        val pendingIntent = PendingIntent.getBroadcast(callingActivity, 0, senderIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The invite tap is logged before the chooser opens, so it is counted even if the user
        // backs out.
        MagazineActions.submitMagazineVisibilityEventAlias(UsageEvent.EventAction.tap_invite_contributor, remoteId, headerImageUrl, inviteLink, navFrom)
        // The pending intent's sender reaches createChooser only on API 22 and above (see
        // shareText).
        shareText(callingActivity, subjectLine, body, pendingIntent.intentSender)
    }

    /**
     * Toggles the like state of an item through flapClient after login, group membership and item
     * id checks, and may offer a follow-author snackbar on a like.
     */
    @JvmStatic
    fun likeOrUnlikeItem(flipboardActivity: FlipboardActivity, section: Section, contentItem: FeedItem, navFrom: String, anchorView: View?, initialLike: Boolean = false) {
        if (SectionRouter.isLoginRequired()) {
            AccountLoginActivity.launchForResult(flipboardActivity, navFrom, null) { result ->
                if (result.isSuccess) {
                    // The retry after login always passes initialLike=false, whatever the caller
                    // passed first.
                    likeOrUnlikeItem(flipboardActivity, section, contentItem, navFrom, anchorView, initialLike = false)
                }
            }
            return
        }

        // In a group the user has not joined, a join prompt appears instead of the like.
        if (section.isGroup && !section.meta.isMember) {
            MembershipPrompts.showJoinPrompt(flipboardActivity, section, navFrom)
            return
        }

        val socialActivityId = contentItem.socialActivityId
        // Without a social activity id there is nothing to like on the server, so the state is
        // reported with the section id and the item as JSON, and nothing is sent.
        if (socialActivityId == null) {
            ErrorReporter.report(IllegalStateException("Cannot like/unlike an item without oid"), "section: ${section.sectionId}, item: ${JsonUtil.toJson(contentItem)}")
            return
        }

        // The new state is the opposite of the current one; for example, an item showing as liked
        // is sent as an unlike.
        val liked = !contentItem.isLiked
        // The follow-author prompt appears only when liking and only when there is a view to
        // anchor the snackbar to.
        if (liked && anchorView != null) {
            showAuthorFollowSnackbar(flipboardActivity, contentItem, anchorView)
        }
        FlipboardManager.instance.flapClient.likeItem(contentItem, section, socialActivityId, liked, navFrom, initialLike)
                .doOnError {
                    // Errors always use the "flipboard" service's wording, whatever the item's own
                    // service.
                    val errorText = SocialFormatter.likeErrorMessage(flipboardActivity, FlipboardManager.instance.getServiceById("flipboard"), liked)
                    FeedbackToast.showFailureToast(flipboardActivity, errorText)
                }
                .subscribe(LoggingSingleObserver())
        // Reads isLiked after the request is started, and logs ad like tracking only when the item
        // has a flint ad and a like metric.
        if (contentItem.isLiked) {
            val flintAd = contentItem.flintAd
            val metricValues = contentItem.adMetricValues
            if (flintAd != null && metricValues != null && metricValues.like != null) {
                AdLogger.logTrackingEvent(metricValues.like, flintAd, true, false)
            }
        }
    }

    /**
     * Mutes a comment's author using the comment's own service name rather than the default.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        muteAuthor(commentary.authorUsername, commentary.userid, commentary.authorDisplayName, commentary.service)
    }

    /**
     * Offers the share actions the item's service provides, running a single action at once and
     * listing several in a chooser dialog.
     */
    fun showShareOptions(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        val itemServiceId = item.service
        val service = flipboardManager.getServiceById(itemServiceId)
        val labels = mutableListOf<String>()
        val onClickListeners = mutableListOf<DialogInterface.OnClickListener>()
        val observer = ShareItemObserver(item, section, service, navFrom, act)

        // Only a service that defines a primary share title contributes an action; otherwise both
        // lists stay empty and the method does nothing.
        service.primaryShareButtonTitle()?.let {
            labels.add(it)
            onClickListeners.add(DialogInterface.OnClickListener { _, _ -> flipboardManager.socialClient.shareItem(FlipboardManager.instance.user, section, item, observer) })
        }

        // A single action runs at once with a null dialog and index 0, and no chooser appears.
        if (onClickListeners.size == 1) {
            onClickListeners[0].onClick(null, 0)
        } else if (labels.size > 1) {
            AlertDialogFragment().let {
                it.setItems(labels.toTypedArray(), -1)
                // ShareChoiceListener maps the selected row index to the listener at that same
                // position, so labels and listeners must be added in matching order.
                it.setListener(ShareChoiceListener(onClickListeners))
                it.show(act.supportFragmentManager, "choose")
            }
        }
    }

    /**
     * Asks the magazine editor to make the item the section's cover and records the outcome as an
     * edit usage event.
     */
    fun promoteToCover(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        MagazineEditor.promoteToCover(section, item, PromoteToCoverObserver(section, navMethod, navFrom))

        // update locally
        section.coverItem = item
    }

    /**
     * Removes an item from a magazine; RemoveFromMagazineObserver shows any error and, on success,
     * hides the item and marks the magazine for refresh.
     */
    fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        MagazineEditor.removeItem(section, item, RemoveFromMagazineObserver(section, item, activity))
    }

    /**
     * Shares a whole section by wrapping it in a synthetic FeedItem of type "section" and running
     * it through shareItem.
     */
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int) {
        val title = section.title
        val item = FeedItem().apply {
            type = "section"
            // Sections with an NGL feed config are shared as feed type "bundle" and take their
            // description from the header description when it is set.
            feedType = if (section.nglFeedConfig != null) "bundle" else section.feedType
            this.title = title
            description = section.nglFeedConfig?.headerDescription ?: section.description
        }
        // A section that already has a source URL is shared at once; otherwise a shortened URL is
        // fetched first.
        section.meta.sourceURL?.let { url ->
            item.sourceURL = url
            shareItem(activity, item, section, navFrom, titleRes)
        } ?: run {
            val shareUrls = FlipboardManager.instance.flapClient
                    .shortenSection(activity, section.sectionId, title, section.imageUrl, false, null)
                    .doOnNext { (url, _) ->
                        item.sourceURL = url
                        shareItem(activity, item, section, navFrom, titleRes)
                    }
            // Binds the request to the activity's lifecycle binder and subscribes it.
            shareUrls.compose(activity.getLifecycleBinder().bindToLifecycle()).subscribe(LoggingSingleObserver())
        }
    }

    /**
     * Tells the user that voting on comments needs an account and opens the login screen on OK.
     */
    fun showVoteLoginDialog(activity: FlipboardActivity) {
        AlertDialogFragment().apply {
            setTitle(R.string.login_alert_title_join)
            setMessage(R.string.login_alert_required_to_vote_comment)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.ok_button)
            setListener(SocialCardLoginListener(activity))
            show(activity.supportFragmentManager, "login")
        }
    }

    /**
     * Asks the user to confirm muting a profile, naming it by the link's title; only the positive
     * button mutes.
     */
    fun confirmMuteUser(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        AlertDialogFragment().also {
            it.setTitle(R.string.show_less_mute_user)
            val message = StringFormatter.format(activity.resources.getString(R.string.confirm_mute_user_optional_msg_format), profileSectionLink.title)
            it.setMessage(message)
            it.setNegativeButton(R.string.cancel_button)
            it.setPositiveButton(R.string.hide_confirm_button)
            it.setListener(MuteUserDialogListener(profileSectionLink))
            it.show(activity, "mute_profile")
        }
    }

    /**
     * Blocks or unblocks the section's author, depending on the section's current isBlocked state.
     */
    fun blockUser(section: Section, activity: FlipboardActivity) {
        // A section with no author id does nothing.
        val userId = section.authorId ?: return
        // The direction is chosen from isBlocked as it stands at call time: blocked sections send
        // unblock, others send block.
        val request = if (section.isBlocked) FlipboardManager.instance.flapClient.getFlapService().unblockUsers(listOf(userId), "flipboard")
        else FlipboardManager.instance.flapClient.getFlapService().blockUsers(listOf(userId), "flipboard")

        val observable = request.subscribeOn(Schedulers.io())
        val blockRequest = observable.compose(activity.getLifecycleBinder().bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { section.isBlocked = !section.isBlocked }
            .doOnError { FeedbackToast.showFailureToast(activity, activity.getString(R.string.compose_upload_failed_title)) }
        // Unblocking runs at once; blocking waits for the confirmation dialog, and the request is
        // subscribed only from its positive button.
        if (section.isBlocked) { // on unblock
            blockRequest.subscribe(LoggingSingleObserver())
        } else { // on block
            AlertDialogFragment().let {
                it.setTitle(activity.getString(R.string.block_user_alert_title, section.authorDisplayName))
                it.setMessage(activity.resources.getString(R.string.block_user_alert_message))
                it.setNegativeButton(R.string.block_user_cancel_button)
                it.setPositiveButton(R.string.block_user_confirm_button)
                it.setListener(object : DialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        blockRequest.subscribe(LoggingSingleObserver())
                    }
                })
                it.show(activity, "block")
            }
        }
    }

    /**
     * Opens a URI outside the app, sending hosts with the checked suffix to a browser through a
     * main selector intent so they are not routed back into an app link handler.
     */
    fun openUriExternally(context: Context, uri: Uri) {
        val host = uri.host
        val intent = if (host != null && host.endsWith("news.example")) {
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
        } else {
            Intent(Intent.ACTION_VIEW)
        }
        intent.data = uri
        // These extras use the key names of the platform browser's application-id and new-tab
        // extras, asking a browser to open the page in a new tab tied to this caller.
        intent.putExtra("com.android.browser.application_id", "flipboard")
        intent.putExtra("create_new_tab", true)
        context.startActivity(intent)
    }

    /**
     * Opens an item's link externally, doing nothing when the item or its source URL is null.
     */
    fun openItemUrl(activity: FlipboardActivity, item: FeedItem?) {
        val url = item?.sourceURL ?: return
        // The first entry of item.urls wins over sourceURL; for example, urls=["a","b"] opens "a",
        // and null or empty urls open sourceURL.
        val uri = Uri.parse(item.urls?.let { it.firstOrNull() } ?: url)
        openUriExternally(activity, uri)
    }

    /**
     * Votes on a comment when the user can vote, otherwise shows the vote login dialog; the
     * callbacks run on the main thread.
     */
    fun Commentary.voteComment(activity: FlipboardActivity, vote: Commentary.CommentVote, onFailureToVote: () -> Unit, onSuccess: () -> Unit) {
        if (canVote()) {
            val voteRequest = FlipboardManager.instance.flapClient.getFlapService().voteOnItem(id, vote.name)
            CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(voteRequest))
                    .doOnNext { onSuccess() }
                    .doOnError { onFailureToVote() }
                    .subscribe(LoggingSingleObserver())
        } else {
            showVoteLoginDialog(activity)
        }
    }

    /**
     * Follows a user by id on the "flipboard" service; a null id does nothing, and the request is
     * bound to the view's lifecycle.
     */
    fun followSectionUrl(userId: String?, view: View) {
        if (userId == null) return
        val observable = FlipboardManager.instance.flapClient.getFlapService().followUsers(listOf(userId), "flipboard", null)
        observable.subscribeOn(Schedulers.io()).compose(LifecycleBinder.bindView(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoggingSingleObserver())
    }

    /**
     * True only when the comment's service resolves to the id "flipboard" and the user has an
     * account for it.
     */
    fun Commentary.canVote(): Boolean {
        // The comment's service string is resolved through getServiceById, and the resolved id is
        // what gets compared.
        val serviceId = flipboardManager.getServiceById(service).id
        return flipboardManager.user.getAccount(serviceId) != null && serviceId == "flipboard"
    }

    /**
     * Asks the user to confirm flagging a comment; on confirm FlagCommentDialogListener reports it
     * and then notifies the caller.
     */
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, supportFragmentManager: FragmentManager, onFlagCommentListener: FlagCommentListener, view: View) {
        AlertDialogFragment().also {
            it.setTitle(R.string.are_you_sure)
            it.setMessage(R.string.report_author_alert_message)
            it.setNegativeButton(R.string.cancel_button)
            it.setPositiveButton(R.string.flag_inappropriate)
            it.setListener(FlagCommentDialogListener(comment, section, item, view, onFlagCommentListener))
            it.show(supportFragmentManager, "flag_comment")
        }
    }

    /**
     * Sends a comment report tagged "reportComment" and mutes its author locally in the same call,
     * without waiting for the server.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        val flapClient = FlipboardManager.instance.flapClient
        val id: String = comment.id
        val userid: String = comment.userid
        flapClient.flagComment(section, item, id, userid, "reportComment").subscribeOn(Schedulers.io())
                .compose(LifecycleBinder.bindView(view)).subscribe(LoggingSingleObserver())
        muteCommentAuthor(comment)
    }

    /**
     * Same report as reportComment but from loose fields; a null comment id or author id does
     * nothing, and the author is muted under the default "flipboard" service.
     */
    fun reportFlaggedComment(commentId: String?, authorUsername: String?, authorId: String?, authorDisplayName: String?, section: Section, item: FeedItem, view: View) {
        if (commentId == null || authorId == null) return
        FlipboardManager.instance.flapClient.flagComment(section, item, commentId, authorId, "reportComment").subscribeOn(Schedulers.io()).compose(LifecycleBinder.bindView(view))
                .subscribe(LoggingSingleObserver())
        muteAuthor(authorUsername, authorId, authorDisplayName)
    }

    /**
     * Shortens a section's URL and flips it to the "flipboard" service as a FeedItem built from
     * the section's link.
     */
    fun shareSectionLink(activity: FlipboardActivity, section: Section, navFrom: String) {
        FlipboardManager.instance.flapClient.shortenSection(activity, section.sectionId, section.title, section.imageUrl, false, null)
                .doOnNext { (_, shareUrl) ->
                    val link = ConversionHelper.sectionToFeedSectionLink(section, section.feedType)
                    link.sourceURL = shareUrl
                    // Goes through flipItem with trackTap left at its default, so a flip event is
                    // logged and login is checked as for any flip.
                    flipItem(activity, "flipboard", section, FeedItem(link), navFrom, null)
                }
                .subscribe(LoggingSingleObserver())
    }

    /**
     * Builds the preferences key for a share target's use counter: account-tagged targets use
     * "compose_" plus the account's service, all others their component class name; for example,
     * class x.y.ShareActivity gives "times_used_x.y.ShareActivity".
     */
    private fun timesUsedKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val tag = activityInfo.tag
        val infoForKey = if (tag is Account) {
            "compose_" + tag.service
        } else {
            activityInfo.componentName.className!!
        }
        return "times_used_$infoForKey"
    }

    /**
     * Adds one to the target's counter, for example 4 becomes 5; apply() writes the preference
     * asynchronously.
     */
    private fun recordShareUsage(info: IntentPickerSheetView.ActivityInfo) {
        val timesUsedKey = timesUsedKey(info)
        with(flipboardManager.preferences) {
            val currentCount = getInt(timesUsedKey, 0)
            edit().putInt(timesUsedKey, currentCount + 1).apply()
        }
    }

    /**
     * Opens the item-flip composer for the item, or shows a generic flip error when the item has
     * no source URL.
     */
    private fun startItemFlip(activity: FlipboardActivity, targetServiceId: String, section: Section?, item: FeedItem, navFrom: String, ignoreShareDialogTypes: Boolean) {
        if (item.sourceURL != null) {
            val composeIntent = ItemFlipPresenter.reflipIntent(
                    activity,
                    section,
                    item,
                    ignoreShareDialogTypes,
                    item.sourceURL,
                    targetServiceId,
                    if (targetServiceId != "flipboard") section?.sectionId else null,
                    item.imageURL,
                    item.strippedTitle,
                    item.authorImage,
                    item.authorDisplayName,
                    AttributionFormatter.format(activity, item.authorSectionLink?.title ?: item.sourceDomain, item.authorDisplayName),
                    item.type,
                    item.plainText ?: item.primaryItem.plainText,
                    item.socialActivityId,
                    item.service,
                    item.dateCreated,
                    navFrom
            )
            activity.startActivity(composeIntent)
        } else {
            activity.dialogHelper.showFailure(activity.getString(R.string.flip_error_generic))
        }
    }

    /**
     * Flips the like state of an item on its own social service, handling offline use, services
     * that cannot unlike, and missing logins before calling setItemLiked.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val primaryItem = contentItem.primaryItem
        // liked is the requested new state; each early exit below sets isLiked so the visible
        // state matches what actually happened.
        val liked = !primaryItem.isLiked
        val service = flipboardManager.getServiceById(primaryItem.socialServiceName())
        if (!FlipboardManager.instance.refreshPolicy.isRefreshOn) {
            primaryItem.isLiked = !liked
            FeedbackToast.showFailureToast(activity, activity.resources.getString(R.string.network_not_available))
            return
        }

        // When the service cannot unlike, an explanation dialog appears and the item stays liked.
        if (!liked && !primaryItem.canUnlike(service)) {
            AlertDialogFragment().let {
                it.setTitle(R.string.unlike_error_title)
                it.setMessage(StringFormatter.format(activity.getString(R.string.unlike_error_unsupported_format), service.name))
                it.setPositiveButton(R.string.ok_button)
                it.show(activity.supportFragmentManager, "error_like")
            }
            primaryItem.isLiked = true
            return
        }

        // Without a login, an unlike is applied locally only, while a like asks the user to log in
        // first.
        if (primaryItem.loggedInService() == null) {
            if (!liked) {
                primaryItem.isLiked = false
                return
            }
            AlertDialogFragment().also {
                it.setTitle(R.string.login_alert_title)
                it.setMessage(SocialFormatter.likeLoginMessage(activity, service))
                it.setNegativeButton(R.string.cancel_button)
                it.setPositiveButton(R.string.ok_button)
                it.setListener(object : DialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        // The "flipboard" service goes to AccountLoginActivity with an empty
                        // result callback; other services go to ServiceLoginActivity, and the like
                        // is sent there only on RESULT_OK.
                        if (service.id == "flipboard") {
                            AccountLoginActivity.launchForResult(activity, navFrom) { }
                        } else {
                            val intent = Intent(activity, ServiceLoginActivity::class.java)
                            intent.putExtra("service", service.id)
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                            activity.launchActivityForResult(intent, 201) { _, resultCode, _ ->
                                if (resultCode == Activity.RESULT_OK) {
                                    setItemLiked(service, contentItem, liked, activity, section, navFrom)
                                } else {
                                    primaryItem.isLiked = !liked
                                }
                            }
                        }
                    }

                    // Cancelling or declining the dialog restores the pre-tap state.
                    override fun onCancel(dialog: DialogFragment) {
                        primaryItem.isLiked = !liked
                    }

                    override fun onNegative(dialog: DialogFragment) {
                        primaryItem.isLiked = !liked
                    }
                })
                it.show(activity.supportFragmentManager, "login")
            }
        } else {
            setItemLiked(service, contentItem, liked, activity, section, navFrom)
        }
    }

    /**
     * Receives the result of a service share, logging it and telling the user; isShared is set
     * only when the service has a past-tense share title, inside the same main-thread post as the
     * success message.
     */
    class ShareItemObserver(private val item: FeedItem, private val section: Section, private val service: ConfigService, private val navFrom: String, private val activity: FlipboardActivity) : SocialClient.Observer<Map<String, Any>> {
        override fun onSuccess(obj: Map<String, Any>) {
            val logger = SocialActions.log
            if (logger.isEnabled) {
                Log.i(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "successfully shared " + item.id)
            }
            // The share event uses category section for section items and adds the section's
            // remote id as method.
            val event: UsageEvent = ItemTracker.createItemEvent(
                if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                UsageEvent.EventAction.share,
                section, item, null
            )
            if (item.isSection) {
                event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit(true)
            val successToast = service.pastTenseShareAlertTitle()
            successToast?.let {
                FlipboardManager.instance.postOnMainThread {
                    activity.dialogHelper.showSuccess(successToast)
                    item.isShared = true
                }
            }
        }

        /**
         * Failures log the item id and show the service's share error message.
         */
        override fun onError(message: String) {
            val logger = SocialActions.log
            if (logger.isEnabled) {
                Log.w(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "failed to share " + item.id + ": " + message)
            }
            FeedbackToast.showFailureToast(activity, SocialFormatter.shareErrorMessage(activity, service))
        }
    }

    /**
     * Groups flows for flagging items and reporting users, each behind a confirmation dialog.
     */
    object ItemModerator {
        /**
         * Reports a user to the server and mutes them locally at once, without waiting for the
         * server's answer.
         */
        private fun reportUser(authorID: String, section: Section, activity: FlipboardActivity, authorUsername: String?) {
            FlipboardManager.instance.flapClient.getFlapService()
                    .flagUser(authorID, section.sectionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { flipboardBaseResponse ->
                        if (!flipboardBaseResponse.success) {
                            // Turns an unsuccessful response into an error, so the failure toast
                            // appears and the confirmation snackbar in doOnComplete does not.
                            throw RuntimeException("Report user failed!")
                        }
                    }
                    .doOnComplete { hideToast(activity) }
                    .doOnError {
                        FeedbackToast.showFailureToast(activity, activity.resources.getString(
                            R.string.generic_social_error_message_generic))
                    }
                    .subscribe(LoggingSingleObserver())
            val author: UserState.TargetAuthor = UserState.MutedAuthor()
            author.authorID = authorID
            // A null username falls back to the section's title.
            author.authorUsername = authorUsername ?: section.title
            author.serviceName = "flipboard"
            FlipboardManager.instance.user.muteAuthors(listOf(author))
        }

        private fun hideToast(activity: FlipboardActivity) {
            LayoutUtils.showSnackbar(activity.contentView, activity, R.string.hidden_item_text_marked_inappropriate, null)
        }

        /**
         * Confirms flagging an item; listener runs after a confirmed flag, listener1 after cancel
         * or decline.
         */
        fun flagItem(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, removeItem: Boolean, listener: View.OnClickListener?, listener1: View.OnClickListener?) {
            AlertDialogFragment().also {
                it.setTitle(R.string.flag_inappropriate_confirm_title)
                it.setMessage(R.string.flag_inappropriate_confirm_message)
                it.setNegativeButton(R.string.cancel_button)
                it.setPositiveButton(R.string.flag_inappropriate)
                it.setListener(FlagDialogListener(removeItem, item, section, type, listener, listener1))
                it.show(activity.supportFragmentManager, "flag")
            }
        }

        /**
         * Confirms reporting an author; only the positive button sends the report and mutes.
         */
        fun reportAuthor(activity: FlipboardActivity, userId: String, authorUsername: String?, section: Section) {
            AlertDialogFragment().let {
                it.setTitle(R.string.are_you_sure)
                it.setMessage(activity.resources.getString(R.string.report_author_alert_message))
                it.setNegativeButton(R.string.cancel_button)
                it.setPositiveButton(R.string.flag_inappropriate)
                it.setListener(ReportUserDialogListener(userId, section, activity, authorUsername))
                it.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
            }
        }

        /**
         * Carries out a confirmed item flag: optional local removal, a FLAGGED_ITEM event, the
         * server request, then the caller's callback.
         */
        class FlagDialogListener(private val removeItem: Boolean, private val item: FeedItem, private val section: Section, private val type: String, private val listener: View.OnClickListener?, private val listener1: View.OnClickListener?) : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                // Local removal and the FLAGGED_ITEM event happen before and apart from the
                // request, so the item disappears even if the flag fails.
                if (removeItem) {
                    FlipboardManager.instance.user.removeItem(item)
                }
                FlipboardManager.instance.user.itemEvents.send(User.ItemEvent(User.ItemEventType.FLAGGED_ITEM, item))
                // The item's own report-section id wins over the section's id.
                val id = item.sectionIdToReportWhenFlagged ?: section.sectionId
                val oid = item.socialActivityId
                // Section covers are flagged as section items; other items use flagItemWithType,
                // with the type replaced by "reportGroupPost" inside groups.
                val request = if (item.isSectionCover) FlipboardManager.instance.flapClient.getFlapService().flagSectionItem(id, type)
                else FlipboardManager.instance.flapClient.getFlapService().flagItemWithType(oid, id, item.sourceURL, if (section.isGroup) "reportGroupPost" else type)
                request
                        .subscribeOn(Schedulers.io())
                        .doOnNext {
                            if (it.success) {
                                val logger = SocialActions.log
                                if (logger.isEnabled) {
                                    Log.i(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "successfully flagged item $oid")
                                }
                            } else {
                                if (FlipLog.main.isEnabled) {
                                    Log.w(FlipLog.tag, "failed to flag $oid")
                                }
                            }
                        }
                        .doOnError {
                            if (FlipLog.main.isEnabled) {
                                Log.w(FlipLog.tag, "failed to flag $oid")
                            }
                        }
                        .subscribe(LoggingSingleObserver())
                // The callback runs right after the request is subscribed, without waiting for its
                // result.
                if (listener != null) {
                    listener.onClick(null)
                }
            }

            override fun onCancel(dialog: DialogFragment) {
                if (listener1 != null) {
                    listener1.onClick(null)
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                if (listener1 != null) {
                    listener1.onClick(null)
                }
            }
        }

        /**
         * Sends a confirmed user report through ItemModerator.reportUser, which is private to
         * ItemModerator and reachable from this nested class.
         */
        class ReportUserDialogListener(private val userId: String, private val section: Section, private val activity: FlipboardActivity, private val authorUsername: String?) : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                ItemModerator.reportUser(userId, section, activity, authorUsername)
            }
        }
    }

    /**
     * Logs the promote-to-cover result and records a change_cover edit event with 1 on success and
     * 0 on failure.
     */
    class PromoteToCoverObserver(private val section: Section, private val navMethod: UsageEvent.MethodEventData, private val navFrom: String) : SocialClient.Observer<Map<String, Any>> {
        override fun onSuccess(obj: Map<String, Any>) {
            val logger = MagazineEditor.log
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "item has been successfully promoted to cover: $obj")
            }
            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
        }

        override fun onError(message: String) {
            val logger = MagazineEditor.log
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "promoting to cover has failed: $message")
            }
            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    }

    /**
     * Handles the result of removing an item from a magazine.
     */
    class RemoveFromMagazineObserver(private val section: Section, private val item: FeedItem, private val activity: FlipboardActivity) : SocialClient.Observer<Map<String, Any>> {
        override fun onError(message: String) {
            val logger = MagazineEditor.log
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "failure removing item from magazine: $message")
            }
            // The failure message is posted to the main thread because it touches the activity's
            // views.
            SocialActions.flipboardManager.postOnMainThread {
                activity.dialogHelper.showWithIcon(0, activity.resources.getString(R.string.flip_error_delete_failed))
            }
        }

        override fun onSuccess(obj: Map<String, Any>) {
            val logger = MagazineEditor.log
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "item succesfully removed from magazine: $obj")
            }
            // On success the section is marked for refresh, a hidden-item event with the removed
            // text is sent on the main thread, and the user's magazines are marked changed.
            section.needsUpdate = true
            FlipboardManager.instance.postOnMainThread {
                FlipboardManager.instance.user.hiddenItemEvents.send(User.HiddenItemEvent(item, R.string.hidden_item_text_removed))
            }
            FlipboardManager.instance.user.markMagazinesChanged(false)
        }
    }

    /**
     * Opens the app login from a dialog's positive button with nav origin "social_card" and
     * ignores the result.
     */
    class SocialCardLoginListener(private val activity: FlipboardActivity) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            AccountLoginActivity.launchForResult(activity, "social_card") { }
        }
    }

    class MuteUserDialogListener(private val profileSectionLink: FeedSectionLink) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            FlipboardManager.instance.user.muteUser(profileSectionLink)
        }
    }

    /**
     * Runs the share action whose index matches the chosen row, passing the dialog's underlying
     * dialog along.
     */
    class ShareChoiceListener(private val list: MutableList<DialogInterface.OnClickListener>) : DialogListener() {
        override fun onItemSelected(dialog: DialogFragment, i: Int) {
            list[i].onClick(dialog.dialog, i)
        }
    }

    /**
     * On confirm, reports the comment and mutes its author through reportComment, then notifies
     * the caller.
     */
    class FlagCommentDialogListener(private val comment: Commentary, private val section: Section, private val item: FeedItem, private val view: View, private val listener: FlagCommentListener) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            SocialActions.reportComment(comment, section, item, view)
            listener.onFlag()
        }
    }

    /**
     * Called by requestLogin only after the login screen returns RESULT_OK.
     */
    fun interface LoginObserver {
        fun onLogin(loggedIn: Boolean, service: ConfigService)
    }

    fun interface FlagCommentListener {
        fun onFlag()
    }

    /**
     * Share-target ordering used by shareItem's picker; it delegates to compareActivityUsage, so
     * ranking follows the stored counters as they stand when the sheet sorts.
     */
    private val activityComparator: Comparator<IntentPickerSheetView.ActivityInfo> =
        Comparator { first, second -> compareActivityUsage(first, second) }
}
