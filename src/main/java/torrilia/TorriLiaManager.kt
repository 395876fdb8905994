/*
 * Keeps user comms items in an in-memory map backed by TorriLiaStore, refreshes them from the
 * server, and renders each item according to its type and display style. The available styles are
 * dialog, tooltip, toast, snackbar, full-screen edu activity and slide-up sheet. The specialised
 * show* helpers and showCommById all go through loadItem, then fetchItem, which emits a cached
 * copy at once while refreshing in the background, and then showCommItem. Showing an item clears
 * its seen id and submits an enter usage event. Closing submits an exit event, either from the
 * view's own dismiss callback or, for full-screen items, from dismiss and accept. Accept buttons
 * run performAction, which either opens a deep link or marks a sequence id seen on seenIdSubject,
 * and seen ids together with currentSection decide whether later tips may appear.
 */
package torrilia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import ads.reporting.MagazineActions
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ui.setTitleText
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.SlideUpSheet
import flipboard.gui.Tooltip
import flipboard.app.ErrorReporter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionRepository
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import java.util.Collections
import rxutil.LoggingSingleObserver
import rxutil.MessageRelay
import util.CollectionUtil
import util.StringFormatter

/*
 * Manages the state for [UserCommsItem]s.
 *
 * Provides a single place to fetch the info these items and to conditionally show them.
 */
object TorriLiaManager {
    /**
     * Simple message bus to expose TorriLiaIds as they are seen.
     */
    val seenIdSubject = MessageRelay<String>()

    /**
     * Keep track of the most recently followed topic section.
     */
    private var currentSection: Section? = null

    /**
     * Hold on to any callbacks requested for user comms items, for when the
     * accept event is triggered asynchronously.
     */
    private val pendingCallbacks =
        mutableMapOf<String?, (FlipboardActivity, String?) -> Unit>()

    /**
     * Item cache keyed by id, written by server responses and read by the show paths. The map is
     * wrapped so that single get and put calls are synchronized, and fetchItems also locks it
     * while it iterates over values to save them.
     */
    private val itemsById: MutableMap<String?, UserCommsItem> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Ids marked seen through markSeen, and guarded by the object's monitor there and in
     * clearSeenId. Several tip helpers show their tip only when a particular id is present here.
     */
    private val seenIds = mutableSetOf<String>()

    /**
     * Submit a usage event that includes information about the user comm item that is closing.
     */
    fun submitExitEvent(
        torriLiaItem: UserCommsItem,
        actionTaken: Boolean,
        pagesSeen: Int? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) {
        // Declared as var because modifyExitUsageEvent may hand back a different event that then
        // replaces this one.
        var exitUsageEvent = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.type, torriLiaItem.type.toString())
            // display_style is set only when the item has a display style; type and item_type are
            // always set.
            torriLiaItem.displayStyleType?.let {
                set(UsageEvent.CommonEventData.display_style, it.toString())
            }
            set(UsageEvent.CommonEventData.item_type, torriLiaItem.id)
            // target_id is left unset when no action was taken, so only accepted exits carry the
            // accept marker.
            if (actionTaken) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }
            pagesSeen?.let {
                set(UsageEvent.CommonEventData.page_num, it)
            }
        }

        // Ignore if the function does not return anything.
        modifyExitUsageEvent?.also {
            // The callback receives the same actionTaken flag, and whatever it returns is the
            // event that gets submitted. Fields it drops from a newly created event are therefore
            // lost.
            exitUsageEvent = modifyExitUsageEvent(exitUsageEvent, actionTaken) ?: exitUsageEvent
        }

        // Each dismiss path in showCommItem calls this once per closing, so every shown item
        // produces at most one exit event from its own view.
        exitUsageEvent.submit()
    }

    /* Shows given item in a platform specific way
     *
     * @param torriLiaItem The user comms item to show
     * @param activity The activity for the object to show
     * @param anchorView Tooltip and Snackbar items require a view to anchor to
     * @param deepLink Overrides the UserCommsAction if provided
     * @param titleOverride Overrides the title in the item
     * @param descriptionOverride Overrides the description in the item
     * @param onAction Called after the action from the item is executed.
     * @param onShown Called after the item is shown
     * @param onAccepted Called when a full screen item is accepted
     * @param modifyExitUsageEvent Allows clients to add additional information to the outgoing event
     *
     */
    fun showCommItem(
        torriLiaItem: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        deepLink: String? = torriLiaItem.acceptButtonAction?.value,
        titleOverride: String? = torriLiaItem.title,
        descriptionOverride: CharSequence? = torriLiaItem.description,
        onAction: ((String?, Int?) -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        onAccepted: ((FlipboardActivity, String?) -> Unit)? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) {
        // Removing the id before showing allows a later markSeen with the same id to be recorded
        // and emitted on seenIdSubject again.
        clearSeenId(torriLiaItem.id)
        // Captured by the button and dismiss lambdas below. Accept handlers set it to true so that
        // the exit event submitted on dismissal reports the accept.
        var actionTaken = false
        when (torriLiaItem.type) {
            UserCommsType.DIALOG -> {
                if (titleOverride != null) {
                    // A dialog needs a non-null title. The description can be a spanned
                    // CharSequence, for example the HTML built in showToxicWarning.
                    val builder = MaterialAlertDialogBuilder(activity).setTitleText(titleOverride)
                        .setMessage(descriptionOverride)
                        .setPositiveButton(torriLiaItem.acceptButtonTitle) { _, which ->
                            performAction(activity, torriLiaItem.acceptButtonAction, deepLink, which, onAction)
                            // Set after the action runs. The positive button closes the dialog
                            // after this handler, so the dismiss listener then reads true.
                            actionTaken = true
                        }
                        .setNegativeButton(torriLiaItem.closeButtonTitle, null)
                        .setOnDismissListener {
                            submitExitEvent(torriLiaItem,
                                            actionTaken,
                                            modifyExitUsageEvent = modifyExitUsageEvent
                            )
                        }
                    // onShown and the enter event fire only after show() has returned the dialog.
                    val localDialog = builder.show()
                    onShown?.invoke()
                    logEnterEvent(torriLiaItem)
                    // The message view is looked up after show(), once the dialog has created its
                    // content. LinkMovementMethod makes links in the description clickable.
                    localDialog.findViewById<View>(android.R.id.message).apply {
                        if (this is TextView) {
                            movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                } else {
                    // Without a title nothing is shown, no usage event is submitted and onShown is
                    // not called; only the error report is made.
                    val errorMessage = "Tried to show a dialog without a title: ${torriLiaItem.id}"
                    ErrorReporter.report(IllegalStateException(errorMessage))
                }
            }
            UserCommsType.TOOLTIP -> {
                // A tooltip needs both an anchor and a title. Missing either one shows nothing and
                // only reports an error.
                if (anchorView == null || titleOverride == null) {
                    val errorMessage = "Tried to show a tooltip without an anchor view or a title: ${torriLiaItem.id}"
                    ErrorReporter.report(IllegalStateException(errorMessage))
                } else {
                    // The button label is the accept title when the item has an accept action, and
                    // otherwise the close title, or an empty string when that is null.
                    val acceptButtonTitle = if (torriLiaItem.acceptButtonAction != null) torriLiaItem.acceptButtonTitle
                        else torriLiaItem.closeButtonTitle.orEmpty()
                    // initAction first submits the exit event, with actionTaken true whenever the
                    // item has an accept action, and then runs that action through performAction.
                    val tooltip = Tooltip(
                            activity,
                            anchorView,
                            torriLiaItem.orientation,
                            arrowColor = activity.getColor(android.R.color.transparent),
                            text = titleOverride,
                            actionText = acceptButtonTitle,
                            isHint = (torriLiaItem.displayStyleType == UserCommsDisplayType.HINT),
                            initAction = { submitExitEvent(torriLiaItem, torriLiaItem.acceptButtonAction != null, modifyExitUsageEvent = modifyExitUsageEvent); performAction(activity, torriLiaItem.acceptButtonAction, deepLink, actionCallback = onAction) }
                        ).apply {
                          setOutsideTouchable(true)
                        }

                    tooltip.setDismissOnOutsideTouch(true)
                    // Showing is posted to the main thread, so onShown and the enter event run
                    // after showCommItem has already returned.
                    FlipboardManager.instance.postOnMainThread {
                        tooltip.show()
                        onShown?.invoke()
                        logEnterEvent(torriLiaItem)
                    }
                }

            }
            UserCommsType.DIRECT_RESPONSE -> {
                when (torriLiaItem.displayStyleType) {
                    // A toast has no buttons and no dismiss hook. It submits only the enter event,
                    // and onShown is not called.
                    UserCommsDisplayType.TOAST -> {
                        Toast.makeText(activity, titleOverride, Toast.LENGTH_LONG).show()
                        logEnterEvent(torriLiaItem)
                    }
                    UserCommsDisplayType.SNACKBAR -> {
                        // Unlike the dialog and tooltip checks, an empty title is rejected here as
                        // well as a null one.
                        if (titleOverride.isNullOrEmpty() || anchorView == null) {
                            val errorMessage = "Tried to show a snackbar without an anchor view or a title: ${torriLiaItem.id}"
                            ErrorReporter.report(IllegalStateException(errorMessage))
                        } else {
                            // The snackbar length comes from the item's duration value.
                            Snackbar.make(anchorView, titleOverride, torriLiaItem.duration)
                                .setAction(torriLiaItem.acceptButtonTitle) {
                                    // The value -3 is passed to onAction as the which index for
                                    // this action.
                                    performAction(activity, torriLiaItem.acceptButtonAction, deepLink, -3, onAction)
                                    actionTaken = true
                                }
                                .addCallback(object : Snackbar.Callback() {
                                    // Runs on every dismissal, including one caused by tapping the
                                    // action, so actionTaken is already true in that case.
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        submitExitEvent(torriLiaItem, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                                    }
                                }).show()
                            onShown?.invoke()
                            logEnterEvent(torriLiaItem)
                        }
                    }
                    else -> {
                        val errorMessage = "Given display style ${torriLiaItem.displayStyleType} not supported for ${torriLiaItem.id}"
                        ErrorReporter.report(IllegalStateException(errorMessage))
                    }
                }
            }
            UserCommsType.EDU -> {
                when (torriLiaItem.displayStyleType) {
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // The callback is stored by id until accept() is called from the
                        // full-screen flow. A later show of the same id replaces it, and this
                        // object never removes it.
                        onAccepted?.let {
                            pendingCallbacks[torriLiaItem.id] = it
                        }
                        // The pages already seen are passed from TorriLiaStore. isLastStep is true
                        // only for launch_group_magazines.
                        EduFullScreenActivity.start(activity, torriLiaItem.id, torriLiaItem.pages, TorriLiaStore.getSeenPages(torriLiaItem.id),
                            primaryAction = torriLiaItem.acceptButtonTitle.orEmpty(),
                            isLastStep = setOf("launch_group_magazines").contains(torriLiaItem.id)
                        )
                        // These fire right after the activity start is requested. The exit event
                        // for this style comes later through dismiss() or accept().
                        onShown?.invoke()
                        logEnterEvent(torriLiaItem)
                    }
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        SlideUpSheet
                            .create(activity, titleOverride, descriptionOverride)
                            .setOnDismissListener { submitExitEvent(torriLiaItem, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent) }
                            .let {
                                // A close button is added only when the item has a non-empty close
                                // title.
                                if (torriLiaItem.closeButtonTitle.isNullOrEmpty()) it
                                else it.setCloseButton(torriLiaItem.closeButtonTitle)
                            }
                            .let {
                                // An accept button is added only when the item has both a
                                // non-empty accept title and an accept action.
                                if (torriLiaItem.acceptButtonTitle.isNullOrEmpty() || actionTaken || torriLiaItem.acceptButtonAction == null) it
                                else it.setAcceptButton(torriLiaItem.acceptButtonTitle) {
                                    // The value -1 is passed to onAction as the which index for
                                    // the sheet's accept button.
                                    performAction(activity, torriLiaItem.acceptButtonAction, deepLink, -1, onAction)
                                    actionTaken = true
                                }
                            }
                            .show()
                        onShown?.invoke()
                        logEnterEvent(torriLiaItem)
                    }
                    else -> {
                        // Any other display style for an edu item shows nothing and only reports
                        // an error.
                        val errorMessage = "Given display style not supported: ${torriLiaItem.displayStyleType}"
                        ErrorReporter.report(IllegalStateException(errorMessage))
                    }
                }
            }
            else -> {

            }
        }
    }

    fun loadCachedItems(context: Context) {
        // Disk items load only into an empty cache, so entries already fetched are never replaced
        // by stored ones, and repeated calls do nothing.
        if (this.itemsById.isEmpty()) this.itemsById.putAll(TorriLiaStore.loadItems(context))
    }

    @Synchronized
    fun dismiss(userCommId: String) {
        // For an id that is not in the cache, no exit event is submitted.
        this.itemsById[userCommId]?.let {
            this.submitExitEvent(it, false)
        }
    }

    @Synchronized
    fun accept(userCommId: String, callingActivity: FlipboardActivity, value: String?){
        // The exit event is submitted only for cached ids. The pending callback is invoked
        // regardless, and it stays registered afterwards.
        this.itemsById[userCommId]?.let {
            this.submitExitEvent(it, actionTaken = true)
        }
        this.pendingCallbacks[userCommId]?.invoke(callingActivity, value)
    }

    @Synchronized
    fun markSeen(seenId: String?) {
        // A null id is ignored.
        if (seenId != null) {
            // Only the first marking of an id is emitted on seenIdSubject; a duplicate does
            // nothing until clearSeenId removes it again.
            if (!seenIds.contains(seenId)) {
                seenIds.add(seenId)
                this.seenIdSubject.send(seenId)
            }
        }
    }

    @Synchronized
    private fun clearSeenId(seenId: String?) {
        // A null id is ignored, and removing an absent id has no effect.
        if (seenId != null) {
            seenIds.remove(seenId)
        }
    }

    //region Fetch
    fun fetchItems() {
        val config = ConfigManager.getConfig()
        // When the config flag disables the API, no request is made and the cache is left as it
        // is.
        if (!config.disableTorriLiaApi) {
            val edus = FlipboardManager.instance.flapClient.getFlapService().proxyGetEduUsers()
            CollectionUtil.subscribeOnIo(edus)
                    .doOnNext { response ->
                        synchronized(itemsById) {
                            // Results are merged into the map, replacing entries with the same id
                            // and keeping the others. The whole map is then saved, not just the
                            // new results.
                            for (item in response.results) itemsById[item.id] = item
                            TorriLiaStore.saveItems(itemsById.values)
                        }
                    }
                    .subscribe(LoggingSingleObserver())
        }
    }
    //endregion


    //region Formatting
    /**
     * Formats the given message with the argument. Returns null for a null or empty message.
     */
    private fun formatMessage(message: String?, argument: String?): String? {
        // Both null and empty messages give null, which callers such as showLikeFeedbackSnackbar
        // treat as a reason not to show anything.
        return if (message.isNullOrEmpty()) {
            null
        } else {
            // The message itself is the format pattern. For example, "Added %s" with "Tech" gives
            // "Added Tech", and a message with no specifier ignores the argument.
            String.format(message, argument)
        }
    }
    //endregion

    private fun logEnterEvent(torriLiaItem: UserCommsItem) {
        // Built from the same type, display_style and item_type fields as the exit event, but
        // without target_id or page_num.
        val enterUsageEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.type, torriLiaItem.type.toString())
            torriLiaItem.displayStyleType?.let {
                set(UsageEvent.CommonEventData.display_style, it.toString())
            }
            set(UsageEvent.CommonEventData.item_type, torriLiaItem.id)
        }
        enterUsageEvent.submit()
    }


    /**
     * Display a notice that shows the next magazine has been added to the home view.
     */
    fun showAddMagazineToHome(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Nothing happens when the followed section has no title. The item's title and description
        // are formatted with that title.
        followedTopicSection.title?.let { newMagazineTitle ->
            loadItem(userCommId = "add_magazine_to_home",
                     onSuccess = { torriLiaItem -> showCommItem(
                         torriLiaItem,
                         activity,
                         titleOverride = formatMessage(torriLiaItem.title, newMagazineTitle),
                         descriptionOverride = formatMessage(torriLiaItem.description, newMagazineTitle),
                         onAction = { _, _ ->
                             val favoriteResult = SectionRepository.addToHome(followedTopicSection, navFrom)

                             MagazineActions.submitFavoriteWithRetry(
                                 favoriteResult,
                                 activity,
                                 navFrom,
                                 followedTopicSection,
                                 eventType = UsageEvent.EventDataType.add_to_home,
                                 navMethod = UsageEvent.MethodEventData.personalize,
                                 navFrom = navFrom
                             )

                             if (followedTopicSection.isFavorite) {
                                 // When the section ended up as a favorite, the check-it-out tip
                                 // follows.
                                 showCheckItOutTip(activity, followedTopicSection, navFrom)
                             } else if (navFrom == "follow_button") {
                                 // Otherwise, marking this id seen when coming from the follow
                                 // button records it for seen-id consumers.
                                 markSeen("follow_tab_tip_id")
                             }
                         }
                     )})
        }
    }

    /**
     * The shown flag in TorriLiaPrefs is set in onShown, and acceptance from the full-screen flow
     * is only logged.
     */
    fun showGroupMagazinesTip(activity: FlipboardActivity) {
        loadItem("launch_group_magazines") {
            showCommItem(it,
                         activity,
                         onShown = { TorriLiaPrefs.setShown("launch_group_magazines", true) },
                         onAccepted = { context, value -> FlipLog.main.info("%s accepted launch_group_magazines: %s", context.getScreenName(), value) },
            )
        }
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        // The accept action's value is used as a format pattern with the author's remote id to
        // build the deep link.
        loadItem("like_feedback_snackbar") { torriLiaItem ->
            val deeplinkData = torriLiaItem.acceptButtonAction?.value
                ?.let { formatMessage(it, authorSectionLink.remoteid) }
            val title = formatMessage(torriLiaItem.title, authorSectionLink.title)
            // If either the deep link or the title formats to null or blank, the snackbar is
            // skipped entirely.
            if (deeplinkData.isNullOrBlank() || title.isNullOrBlank()) return@loadItem
            showCommItem(torriLiaItem,
                         activity,
                         anchorView,
                         deepLink = deeplinkData,
                         titleOverride = title,
                         onAction = { _, _ -> LayoutUtils.showSnackbar(anchorView, StringFormatter.format(activity.getString(flipboard.core.R.string.section_followed_toast_message), authorSectionLink.title), -1) })
        }
    }

    /**
     * Shows the personalize tip anchored to the given button, once the tip has been marked seen.
     */
    fun showPersonalizeForYouTip(activity: FlipboardActivity, sectionActionButton: View) {
        // This runs only after "personalize_for_you" has been marked seen, and at most once per
        // the shown flag in TorriLiaPrefs.
        if (seenIds.contains("personalize_for_you") && !TorriLiaPrefs.isShown("personalize_for_you")) {
            // onAction marks follow_tab_tip_id seen, and onShown records the tip as shown so that
            // the condition above blocks it next time.
            loadItem("personalize_for_you") {
                showCommItem(it,
                             activity,
                             sectionActionButton,
                             onAction = { _, _ -> markSeen("follow_tab_tip_id") },
                             onShown = { TorriLiaPrefs.setShown("personalize_for_you", true) }
                )
            }
        }
    }

    /**
     * Show a tip on the personalize button when the given section is the most recently followed topic.
     */
    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        // The tip needs a titled currentSection that is the same section as the given one, and the
        // tip id must already have been marked seen.
        if (!currentSection?.title.isNullOrBlank()
            && currentSection?.sectionId == section.sectionId
            && seenIds.contains("topic_added_personalize_tip")) {
            loadItem("topic_added_personalize_tip") {
                // The item's title is formatted with the remembered section's title.
                showCommItem(it, activity, personalizeButtonView, titleOverride = formatMessage(it.title, currentSection?.title ?: ""))
            }
        }
    }

    /**
     * Show a tip after a topic is followed that opens the home carousel at that topic.
     */
    fun showCheckItOutTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Checked before loading, and the shown flag is set in onShown, so this tip appears at
        // most once.
        if (!TorriLiaPrefs.isShown("topic_added_to_home_check_it_out")) {
            loadItem("topic_added_to_home_check_it_out") {
                // Set only once the item has loaded. showTopicAddedPersonalizeTip and
                // showTopicAddedToHomeTip read it afterwards.
                currentSection = followedTopicSection
                showCommItem(
                    it,
                    activity,
                    activity.getContentView(),
                    onAction = { _, _ ->
                        val target = HomeCarouselActivity.CarouselTarget.SectionTarget(followedTopicSection.sectionId)
                        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, target))
                    },
                    onShown = { TorriLiaPrefs.setShown("topic_added_to_home_check_it_out", true) }
                )
            }
        }
    }

    /**
     * Show a tip on the section view for the most recently followed topic.
     */
    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Unlike the personalize variant, this does not compare sections; any titled
        // currentSection is enough once the id has been seen.
        if (!currentSection?.title.isNullOrBlank() && seenIds.contains("topic_added_to_home_tip")) {
            loadItem("topic_added_to_home_tip") {
                showCommItem(it, activity, sectionView, titleOverride = formatMessage(it.title, currentSection?.title ?: ""))
            }
        }
    }


    /**
     * Show a warning dialog before contributing toxic content.
     */
    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, actionCallback: ((String?, Int?) -> Unit)?) {
        // The description is HTML from a resource with the guidelines URL filled in. When the item
        // is a dialog, that link is clickable because of LinkMovementMethod.
        loadItem("toxic_warning_dialog") {
            showCommItem(
                it,
                activity,
                descriptionOverride = Html.fromHtml(activity.getString(
                    flipboard.core.R.string.toxic_comment_confirmation_message,
                    ConfigManager.getConfig().communityGuidelinesURLString)),
                onAction = actionCallback,
                modifyExitUsageEvent = { event, accept ->
                    event.set(UsageEvent.CommonEventData.target_id, if (accept) null else UsageEvent.CommonEventData.accept)
                    event
                }
            )
        }
    }

    /**
     * Show any UserComm by id using the default behavior
     */
    fun showCommById(activity: Activity, userCommId: String, view: View? = null, onAction: ((String?, Int?) -> Unit)? = null, onAccepted: ((FlipboardActivity, String?) -> Unit)? = null, onError: ((Throwable?) -> Unit)? = null, onShown: (() -> Unit)? = null) {
        // Passes the caller's callbacks through unchanged, with no title or description overrides.
        loadItem(userCommId,
                 onError = onError,
                 onSuccess = { torriLiaItem -> showCommItem(torriLiaItem, activity, view, onAction = onAction, onShown = onShown, onAccepted = onAccepted)})
    }

    /**
     * Simplify procurement for the common case of wanting an item to show
     */
    private fun loadItem(userCommId:String, onError: ((Throwable) -> Unit)? = null, onSuccess: (UserCommsItem) -> Unit) {
        // The item is delivered on the main thread, and a load error is passed to onError when one
        // is given.
        CollectionUtil.observeOnMain(fetchItem(userCommId))
                .doOnNext { userCommItem -> onSuccess(userCommItem) }
                .doOnError { onError?.invoke(it) }
                .subscribe(LoggingSingleObserver())
    }

    /*
     * Returns the torriLia item for the provided id. When the item is in memory, it's returned immediately,
     * while a fresh copy is fetched from the server in the background.
     */
    private fun fetchItem(torriLiaId:String) : Observable<UserCommsItem> {
        // On a cache hit the cached copy is emitted and a server refresh runs alongside, updating
        // only the map, so this show may use the previous copy. On a miss, nothing shows until the
        // server responds.
        val existingItem = itemsById[torriLiaId]
        return if (existingItem != null) {
            val result = Observable.just<UserCommsItem>(existingItem)
            // This subscription only refreshes the cache for the next request; its result is not
            // shown.
            fetchItemFromServer(torriLiaId).subscribe(LoggingSingleObserver())
            result
        } else fetchItemFromServer(torriLiaId)
    }

    private fun fetchItemFromServer(torriLiaId: String): Observable<UserCommsItem> {
        val request = FlipboardManager.instance.flapClient.fetchTorriLia(torriLiaId)
        // The response is cached under the requested id rather than the item's own id field.
        val response = CollectionUtil.subscribeOnIo(request)
                .doOnNext { torriLiaItem -> itemsById[torriLiaId] = torriLiaItem }

        return response
    }

    /**
     * Performs the given action from an user comms item.
     * @param deepLink deep link for `URL` actions
     * @param which action index for reporting
     * @param actionCallback Called with the action's value after the action is performed
     */
    private fun performAction(activity: Activity, action:UserCommsAction?, deepLink: String? = null, which: Int? = null, actionCallback: ((String?, Int?) -> Unit)? = null) {
        // When there is no action, nothing is launched, but the callback below still runs with a
        // null value.
        when (action?.type) {
            UserCommsActionType.URL -> {
                // The deepLink argument is opened, not the action's value, and every URL launch
                // gets a navFrom=snackbar query parameter whichever surface triggered it.
                deepLink?.run {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            data =
                                Uri.parse(deepLink).buildUpon()
                                    .appendQueryParameter(
                                        "navFrom",
                                        "snackbar"
                                    ).build()
                        }
                    )
                }
            }
            UserCommsActionType.SEQUENCE -> {
                // The action value is itself a seen id, which lets one item unlock the next tip in
                // a sequence.
                action?.value?.let {
                    markSeen(it)
                }
            }
            else -> { }
        }
        // The callback always runs after the action, receiving the action's value and the which
        // index supplied by the caller.
        actionCallback?.invoke(action?.value, which)
    }


}
