/*
 * Builds the magazine and section actions behind the app's menus and reports what happens to them
 * as usage events. Menu builders fill an action sheet. Picking an item starts a server call
 * through RxJava: the work runs on IO, results come back on the main thread, and a progress dialog
 * stays up until doFinally closes it. Each edit outcome is reported through submitEditEvent, with
 * success 1 on an emission and 0 on an error. Sharing, opening and deletion can first look up the
 * smart magazine holding a section through findSmartMagazine. No state is kept between calls
 * beyond what each call captures.
 */
package ads.reporting

import flipboard.gui.ActionSheet
import helpers.MagazineEditor
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.flipboard.customFeed.CustomFeedNavigator
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import dialogs.ProgressDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.section.ActionContext
import flipboard.io.SectionRepository
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.SocialClient
import io.reactivex.rxjava3.core.Observable
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import ui.createmagazine.CreateMagazinePresenter
import rxutil.LoggingSingleObserver
import rxutil.ValueHolder
import util.CollectionUtil
import util.StringFormatter
import io.reactivex.rxjava3.functions.Consumer
import features.CustomFeedFlags
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.ItemLinkOpener
import java.util.Locale

object MagazineActions {
    @JvmStatic
    val editDescriptionRes: Int = R.string.magazine_editing_edit_description

    /**
     * Submits a magazine creation usage event typed by the magazine's visibility.
     */
    @JvmStatic
    fun submitMagazineVisibilityEvent(
        magazineVisibility: MagazineVisibility,
        success: Int,
        navFrom: String?,
        magazineDescriptionLength: Int?,
        magazineId: String? = null,
        magazineName: String? = null
    ) {
        // Only privateMagazine maps to "private_mag". Every other visibility value is reported as
        // "public_mag".
        val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"

        // submitMagazineUsageEvent only builds the event, so it is submitted here.
        submitMagazineUsageEvent(type, success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
    }

    /**
     * Builds a magazine create event but does not submit it. Callers may add fields first and must
     * call submit themselves.
     */
    @JvmStatic
    fun submitMagazineUsageEvent(
        type: String,
        success: Int,
        navFrom: String?,
        magazineId: String?,
        magazineName: String?,
        magazineDescriptionLength: Int?
    ): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.magazine_id] = magazineId
        event[UsageEvent.CommonEventData.magazine_name] = magazineName
        // Counts the user's magazines at the moment the event is built, not at the moment it is
        // submitted.
        event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.magazines.size
        event[UsageEvent.CommonEventData.success] = success
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.tap_count] = magazineDescriptionLength // description length is reported as tap_count
        return event
    }

    /**
     * Submits a creation event for a smart magazine, with its subsection ids as the target id.
     */
    @JvmStatic
    fun submitSmartMagazineUsageEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
        // The section's remote id goes into both magazine_id and section_id. If section is null,
        // id, name and description length are all null.
        val event = submitMagazineUsageEvent(
            type,
            success,
            navFrom,
            section?.remoteid,
            section?.title,
            section?.description?.length
        ).set(UsageEvent.CommonEventData.section_id, section?.remoteid)
        // Subsection ids are joined with commas, and a null id becomes an empty entry, so ids "a",
        // null, "b" give "a,,b". With no section or no subsections, target_id is null.
        event.set(
            UsageEvent.CommonEventData.target_id,
            section?.subsections?.joinToString(",") { it.remoteid.orEmpty() }
        ).submit()
    }

    /**
     * Submits a general event. s1 is written as both section_id and magazine_id, and target_id is
     * always email.
     */
    @JvmStatic
    fun submitMagazineVisibilityEventAlias(
        eventAction: UsageEvent.EventAction,
        s1: String?,
        s3: String?,
        s4: String?,
        s5: String?
    ) {
        // set returns the event, so the fields are chained and the single submit call below sends
        // them all.
        val usageEvent = UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, s1)
            .set(UsageEvent.CommonEventData.magazine_id, s1)
            .set(UsageEvent.CommonEventData.partner_id, s3)
            .set(UsageEvent.CommonEventData.url, s4)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, s5)
        usageEvent.submit()
    }

    /**
     * Runs the given add-to-home or remove-from-home observable behind a loading dialog. Each
     * emission reports success 1, and an error reports 0. showError decides whether the user sees
     * an error dialog or a retry offer, while the events are sent either way.
     */
    @JvmStatic
    fun submitFavoriteWithRetry(
        single: Observable<*>,
        activity: FlipboardActivity,
        navFromForFavorite: String,
        section: Section,
        eventType: UsageEvent.EventDataType,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showError: Boolean = true
    ) {
        // The dialog is shown before the subscription starts and is closed in doFinally, so it
        // closes on success, on error and on disposal.
        val loading = ProgressDialogFragment()
        loading.setMessage(R.string.loading)
        loading.show(activity, "loading")
        // Subscribes on IO, observes on main, and is composed with the activity's lifecycle
        // binder, so the doOnNext and doOnError callbacks run on the main thread and can touch
        // dialogs.
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(single))
            .compose(activity.getLifecycleBinder().bindToLifecycle())
            .doOnNext { submitEditEvent(section, eventType, navMethod, navFrom, 1) }
            .doOnError { throwable: Throwable ->
                submitEditEvent(section, eventType, navMethod, navFrom, 0)
                // When showError is false, a failure is only reported as an event with success 0
                // and the user sees nothing.
                if (showError) {
                    if (throwable is InvalidStateException) {
                        // For this error the user is offered a retry. The retry re-runs this whole
                        // method with the same change, so it shows a new loading dialog and
                        // submits its own events.
                        FavoriteUpdateAction.run(activity, section.title) {
                            submitFavoriteWithRetry(
                                single,
                                activity,
                                navFromForFavorite,
                                section,
                                eventType,
                                navMethod,
                                navFrom,
                                showError
                            )
                        }
                    } else {
                        // Errors other than InvalidStateException get a fixed upload-failed dialog
                        // with no retry.
                        val dialog = AlertDialogFragment()
                        dialog.setTitle(R.string.compose_upload_failed_title)
                        dialog.setMessage(R.string.please_try_again_later)
                        dialog.show(activity, "error")
                    }
                }
            }.doFinally { loading.dismiss() }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Submits one magazine edit event right away. success is passed as an Int, and callers here
     * use 1 for done and 0 for failed.
     */
    @JvmStatic
    fun submitEditEvent(
        section: Section,
        type: UsageEvent.EventDataType,
        data: UsageEvent.MethodEventData?,
        navFrom: String,
        success: Int
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
        event[UsageEvent.CommonEventData.section_id] = section.getRemoteId()
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.method] = data
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.success] = success
        event.submit()
    }

    /**
     * Logs a usage event for viewing a magazine section.
     */
    @JvmStatic
    fun logMagazineView(section: Section) {
        // number_items leaves out section cover items, so a section holding five items, one of
        // them the cover, reports 4.
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, section.getItems().count { item -> !item.isSectionCover })
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .submit()
    }

    /**
     * Shows the action sheet for a section.
     */
    @JvmStatic
    fun showSectionMenu(
        flipboardActivity: FlipboardActivity, section: Section,
        showShare: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String
    ) {
        // The user's magazine is looked up by the section's remote id. Only a magazine the user
        // owns gets the edit entry that opens its settings.
        val instance = FlipboardManager.instance
        val magazine = instance.user.getMagazine(section.getRemoteId())
        val builder = ActionSheet.create(flipboardActivity)
        if (magazine != null && magazine.ownerid == instance.user.uid) {
            builder.addItem(
                StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), magazine.title),
                onClick = { showMagazineSettings(flipboardActivity, section, magazine, navMethod, navFrom) }
            )
        }
        // Share appears only when the caller asks for it and the section allows sharing. It passes
        // no partner id, so the partner id comes from the smart magazine lookup.
        if (showShare && section.isShareable) {
            builder.addItemRes(R.string.share_button, onClick = {
                shareSection(flipboardActivity, section, null, "magazine_header")
            })
        }
        // The home and delete entries are appended after edit and share, always with showDelete
        // set to true.
        addSectionActions(builder, flipboardActivity, section, navMethod, navFrom, true)
        builder.show()
    }

    /**
     * Shows a sheet holding one switch that moves the magazine between private and public on the
     * server. Every toggle change sends an edit request, reports an edit_privacy event and shows a
     * success or failure message.
     */
    @JvmStatic
    fun showPrivacyDialog(
        flipboardActivity: FlipboardActivity, section: Section,
        magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String
    ) {
        // Shared by every toggle change in this sheet. Each request sets it, and its own doFinally
        // reads it to decide whether to report the failure event.
        var privacyChangeFailed = false
        val builder = ActionSheet.create(flipboardActivity)
        val privacyView = builder.inflate(R.layout.privacy_item)
        val privacyToggle = privacyView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
        // The switch is on for a private magazine, so it starts as the opposite of
        // isMagazineVisible.
        privacyToggle.isChecked = !magazine.isMagazineVisible
        // The early return below also stops a second request when doOnError flips the switch back:
        // the visibility is still unchanged, so the switch again matches it.
        privacyToggle.setOnCheckedChangeListener { button, isChecked ->
            // the toggle already matches the magazine's current visibility
            if (magazine.isMagazineVisible == !privacyToggle.isChecked) {
                return@setOnCheckedChangeListener
            }
            val loading = ProgressDialogFragment()
            loading.setMessage(R.string.editing_magazine_progress_text)
            loading.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // A checked switch means private. For example, turning it on for a visible magazine
            // requests privateMagazine.
            val visibility =
                if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            // Title, description (an empty string when null) and the contributors-can-invite flag
            // are resent with their current values, so only the visibility changes.
            CollectionUtil.observeOnMain(
                CollectionUtil.subscribeOnIo(
                    FlipboardManager.instance.flapClient.getFlapService().editMagazineSettings(
                        magazine.magazineTarget,
                        visibility.key,
                        magazine.title,
                        magazine.description ?: "",
                        magazine.magazineContributorsCanInviteOthers
                    )
                )
            )
                .doOnNext { baseResponse: FlipboardBaseResponse ->
                    if (baseResponse.success) {
                        // Cleared because a previous failed change in the same sheet may have set
                        // it.
                        privacyChangeFailed = false
                        // The local copy gets the new key and is stored with the user again, then
                        // the section is reloaded, so the app shows the new visibility without a
                        // separate refresh.
                        magazine.magazineVisibility = visibility.key
                        FlipboardManager.instance.user.addMagazine(magazine)
                        flipboardActivity.dialogHelper.showSuccess(flipboardActivity.getString(R.string.done_button))
                        SectionLoader.load(section, true, false)
                        submitEditEvent(
                            section,
                            UsageEvent.EventDataType.edit_privacy,
                            navMethod,
                            navFrom,
                            1
                        )
                    } else {
                        // A reply without success counts as a failure. The failure event is then
                        // sent from doFinally, not from here.
                        privacyChangeFailed = true
                        flipboardActivity.dialogHelper.showFailure(flipboardActivity.getString(R.string.edit_magazine_error_message))
                    }
                }
                .doOnError { _: Throwable ->
                    privacyChangeFailed = true
                    // A request that throws puts the switch back to its former state.
                    button.isChecked = !button.isChecked
                    flipboardActivity.dialogHelper.showFailure(flipboardActivity.getString(R.string.edit_magazine_error_message))
                }
                .doFinally {
                    // Reports the failure event at most once per request, after both the reply
                    // path and the error path have run.
                    if (privacyChangeFailed) {
                        submitEditEvent(
                            section,
                            UsageEvent.EventDataType.edit_privacy,
                            navMethod,
                            navFrom,
                            0
                        )
                    }
                    // Dismissing a dialog fragment once the activity is no longer resumed would
                    // commit a fragment transaction after its state may have been saved. In that
                    // case the dialog is dismissed allowing state loss.
                    DialogHelper.dismiss(flipboardActivity, loading)
                }
                .subscribe(LoggingSingleObserver())
        }
        builder.show()
    }

    /**
     * Shows the owner's settings sheet with five entries: edit, contributors, reset cover, privacy
     * and delete. Once the sheet is shown, it records that settings were opened and submits an
     * enter event of type magazine_settings.
     */
    @JvmStatic
    fun showMagazineSettings(
        flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine,
        navMethod: UsageEvent.MethodEventData, navFrom: String
    ) {
        val builder = ActionSheet.create(flipboardActivity)
        builder.addItem(
            flipboardActivity.getString(R.string.edit_magazine_title),
            onClick = {
                val intent = CreateMagazinePresenter.createEditIntent(
                    flipboardActivity,
                    section,
                    magazine,
                    navMethod,
                    navFrom
                )
                flipboardActivity.startActivity(intent)
            })
        builder.addItem(
            flipboardActivity.getString(R.string.magazine_menu_edit_contributors),
            onClick = {
                // The fragment host's page 16 lists the magazine's contributors.
                val intent = GenericFragmentActivity.createIntent(flipboardActivity, flipboardActivity.getString(R.string.magazine_menu_edit_contributors), 16, navFrom)
                flipboardActivity.startActivity(intent.putExtra("extra_section_id", section.getRemoteId()))
            })
        // Each entry passes the same section and magazine along, so its follow-up action and
        // events refer to this magazine.
        builder.addItem(
            flipboardActivity.getString(R.string.action_sheet_reset_cover),
            onClick = { resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom) })
        builder.addItem(
            flipboardActivity.getString(R.string.magazine_menu_privacy),
            onClick = { showPrivacyDialog(flipboardActivity, section, magazine, navMethod, navFrom) })
        // Delete passes magazine.magazineTarget directly, instead of relying on
        // confirmDeleteMagazine's default lookup.
        builder.addItem(
            flipboardActivity.getString(R.string.action_sheet_delete_section),
            subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
            subtitleColor = CollectionUtil.resolveThemeColor(flipboardActivity, R.attr.textTertiary),
            onClick = { confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }
        )
        builder.show()

        // Runs right after show, whether or not the user picks an entry.
        FlipboardManager.instance.logSettingsOpened(navFrom)
        val ev = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
        ev.submit()
    }

    /**
     * Asks the editor to reset the cover and reports a change_cover edit event with the outcome.
     */
    @JvmStatic
    fun resetMagazineCover(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        MagazineEditor.resetCover(magazine, object : SocialClient.Observer<Map<String, Any>> {
            // On success, the server result is logged at debug level before the event and the done
            // message.
            public override fun onSuccess(result: Map<String, Any>) {
                MagazineEditor.log.debug("successfully reset the cover: %s", result)
                submitEditEvent(
                    section,
                    UsageEvent.EventDataType.change_cover,
                    navMethod,
                    navFrom,
                    1
                )
                flipboardActivity.dialogHelper.showSuccess(flipboardActivity.getString(R.string.done_button))
            }

            // On failure, the message is logged and a 0 event is sent. No message is shown to the
            // user on this path.
            public override fun onError(message: String) {
                MagazineEditor.log.debug("resetting the magazine cover has failed: %s", message)
                submitEditEvent(
                    section,
                    UsageEvent.EventDataType.change_cover,
                    navMethod,
                    navFrom,
                    0
                )
            }
        })
    }

    /**
     * Shortens the section link with the given partner id, then shares a section-typed feed item
     * built from the result through the shared share flow.
     */
    private fun shareMagazineLink(
        activity: FlipboardActivity,
        userName: String,
        sectionId: String,
        sectionTitle: String,
        sectionUrl: String?,
        partnerId: String?,
        navFrom: String
    ) {
        // The item is built and shared only when shortenSection emits. If it errors, nothing is
        // shared here.
        FlipboardManager.instance.flapClient.shortenSection(activity, sectionId, sectionTitle, null, true, partnerId)
            .doOnNext { (longUrl, shortUrl) ->
                // The link shared is the short one, else the long one, else the section's own.
                val item = FeedItem().apply {
                    type = "section"
                    feedType = "magazine"
                    title = sectionTitle
                    authorDisplayName = userName
                    // For example, an empty short URL with long URL "x" shares "x". Only when both
                    // are empty does sectionUrl, which may be null, get used.
                    sourceURL = shortUrl.ifEmpty { longUrl.ifEmpty { sectionUrl } }
                }
                // The share receives the user's own section with this id, looked up by id, which
                // may not be the object the call started from.
                SocialActions.shareItem(activity, item, FlipboardManager.instance.user.getSectionById(sectionId), navFrom)
            }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Opens the smart magazine that contains the section, or the section itself when none is
     * found.
     */
    @JvmStatic
    fun openMatchingSmartMagazine(activity: FlipboardActivity, section: Section) {
        // find a smart magazine this section belongs to
        findSmartMagazine(section.getRemoteId())
            .doOnNext { optionalMatchedSmartMagazine ->
                val smartMagazine = optionalMatchedSmartMagazine.value
                // An empty holder means no board matched or loading failed. Either way the
                // section itself opens instead.
                if (smartMagazine != null) {
                    // Only the remote id, title, feed type and service are copied from the matched
                    // board into the link that gets opened.
                    val link = FeedSectionLink().apply {
                        remoteid = smartMagazine.remoteid
                        title = smartMagazine.title
                        feedType = smartMagazine.feedType
                        service = smartMagazine.service
                    }
                    ItemLinkOpener.fromLink(link).open(activity, "magazine_view")
                } else {
                    ItemLinkOpener.create(section).open(activity, "magazine_view")
                }
            }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * The default magazineTarget is looked up in the user's magazines when the call is made.
     * Callers that already hold the magazine pass the value explicitly.
     */
    @JvmStatic
    fun confirmDeleteMagazine(
        flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String,
        magazineTarget: String? = FlipboardManager.instance.user.getMagazine(section.getRemoteId())?.magazineTarget
    ) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(flipboardActivity.getString(R.string.delete_section_alert_title))
        dialog.setMessage(StringFormatter.format(
            flipboardActivity.getString(R.string.delete_section_alert_message_format),
            section.title
        ))
        dialog.setPositiveButton(R.string.delete_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                // Without a target, nothing is deleted and the failure message is shown at once.
                if (magazineTarget.isNullOrEmpty()) {
                    showDeleteFailedToast(flipboardActivity)
                } else {
                    // A section that is in home is removed from home first. The delete runs only
                    // in DeleteSuccessHandler, after that removal emits, and a failed removal
                    // leaves the magazine in place.
                    if (SectionRepository.isInHome(section)) {
                        val loading = ProgressDialogFragment()
                        loading.setMessage(R.string.loading)
                        loading.show(flipboardActivity, " delete_magazine")
                        CollectionUtil.observeOnMain(
                            CollectionUtil.subscribeOnIo(
                                SectionRepository.removeFromHome(section, "profile")
                            )
                        )
                            .compose(flipboardActivity.getLifecycleBinder().bindToLifecycle())
                            .doOnError(DeleteErrorHandler(section, navMethod, navFrom, flipboardActivity))
                            .doOnNext(DeleteSuccessHandler(section, navMethod, navFrom, flipboardActivity, magazineTarget))
                            .doFinally { loading.dismiss() }
                            .subscribe(LoggingSingleObserver())
                    } else {
                        // A section not in home is deleted directly, with no delete event sent
                        // from here.
                        MagazineEditor.deleteMagazine(flipboardActivity, section, magazineTarget)
                    }
                }
            }
        })
        // The listener is set before show, so the positive button already has its delete handling
        // when the dialog first appears.
        dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
    }

    @JvmStatic
    fun showDeleteFailedToast(activity: FlipboardActivity) {
        activity.dialogHelper.showFailure(activity.resources.getString(R.string.flip_error_delete_failed))
    }

    /**
     * Shares a section with the section's own source URL as the last fallback link.
     */
    @JvmStatic
    fun shareSection(
        activity: FlipboardActivity,
        section: Section,
        partnerId: String?,
        navFrom: String
    ) {
        createMagazineShareLink(
            activity,
            section.getRemoteId(),
            section.title,
            section.meta.sourceURL,
            partnerId,
            navFrom
        )
    }

    /**
     * Passes null as the URL, so only the shortened links can be shared.
     */
    @JvmStatic
    fun shareMagazine(magazine: Magazine, activity: FlipboardActivity, partnerId: String?, navFrom: String) {
        createMagazineShareLink(activity, magazine.remoteid, magazine.title, null, partnerId, navFrom)
    }

    /**
     * Shares a magazine link. Without a partner id, the root topic of the smart magazine
     * containing the section is used instead.
     */
    private fun createMagazineShareLink(
        activity: FlipboardActivity, sectionId: String, sectionTitle: String?,
        sectionUrl: String?, magazinePartnerId: String?,
        navFrom: String
    ) {
        // Sharing needs the user's account under the "flipboard" key and a title. Without either,
        // a failure toast is shown and nothing is requested.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account == null || sectionTitle == null) {
            FeedbackToast.showFailureToast(activity, activity.getString(R.string.share_error_generic))
            return
        }

        // A blank partner id, such as "  ", is treated like a missing one and triggers the smart
        // magazine lookup.
        if (magazinePartnerId == null || magazinePartnerId.isBlank()) {
            // The partner id becomes the root topic id of the matching board. It is null when no
            // board matches or loading fails, and the share still goes ahead.
            findSmartMagazine(sectionId)
                .doOnNext { optionalMatchedSmartMagazine ->
                    shareMagazineLink(
                        activity,
                        account.name.orEmpty(),
                        sectionId,
                        sectionTitle,
                        sectionUrl,
                        optionalMatchedSmartMagazine.value?.rootTopic?.remoteid,
                        navFrom
                    )
                }
                .subscribe(LoggingSingleObserver())
        } else {
            // A partner id that is not blank is used as given, so no board lookup runs.
            shareMagazineLink(
                activity,
                account.name.orEmpty(),
                sectionId,
                sectionTitle,
                sectionUrl,
                magazinePartnerId,
                navFrom
            )
        }
    }

    /**
     * Opens magazine creation, or lets the user choose between a magazine and a custom feed
     * when custom feeds are available.
     */
    @JvmStatic
    fun showCreateMagazineOrFeed(activity: FlipboardActivity, showAddToMagazine: Boolean, navFrom: String,
                                 magazinePageTitle: String? = null) {
        // The choice between magazine and feed appears only when custom feeds are enabled.
        // Otherwise magazine creation opens directly.
        if (CustomFeedFlags.isCustomFeedEnabled()) {
            val builder = ActionSheet(activity)
            // Locale.ROOT keeps the uppercased title the same on every device language, so rules
            // such as the Turkish dotted i do not apply.
            val title = activity.getString(R.string.custom_feeds_mvp_selector_title).uppercase(Locale.ROOT)
            builder.setTitle(title)
            builder.addItemRes(R.string.make_a_magazine_title, R.string.make_a_magazine_for_collecting_subtitle, onClick = { activity.startActivity(CreateMagazinePresenter.createIntent(activity, showAddToMagazine, navFrom, magazinePageTitle)) })
            builder.addItemRes(R.string.custom_feeds_mvp_make_a_feed_title, R.string.custom_feeds_mvp_make_a_feed_description, onClick = { CustomFeedNavigator.openCustomFeed(activity, navFrom) })
            builder.show()
        } else {
            activity.startActivity(CreateMagazinePresenter.createIntent(activity, showAddToMagazine, navFrom, magazinePageTitle))
        }
    }

    /**
     * Loads the boards and emits the smart magazine containing the given remote id,
     * or an empty holder when none matches or loading fails.
     */
    @JvmStatic
    fun findSmartMagazine(remoteId: String): Observable<ValueHolder<TocSection?>> {
        // Keeps the first board whose magazine links include the remote id. If boards A (m1, m2)
        // and B (m2) come back, looking up "m2" gives A. An error becomes an empty holder, so
        // subscribers never see onError from this stream.
        return CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().getAllBoards()))
            .map { boardsResponse ->
                ValueHolder(
                    boardsResponse.results
                        .firstOrNull { it.magazines.any { link -> remoteId == link.remoteid } }
                )
            }
            .onErrorReturn { ValueHolder<TocSection?>(null) }
    }

    /**
     * Adds the home entry and, when showDelete is set, the delete entry to the given sheet. The
     * home entry is either remove (behind a confirm dialog) or add, depending on whether the
     * section is in home.
     */
    @JvmStatic
    fun addSectionActions(
        builder: ActionSheet, flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String, showDelete: Boolean = true
    ) {
        // Home membership is read when the sheet is built, so the label reflects that moment.
        if (SectionRepository.isInHome(section)) {
            builder.addItem(
                flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.title),
                subtitleColor = CollectionUtil.resolveThemeColor(flipboardActivity, R.attr.textTertiary),
                onClick = {
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveButton(R.string.remove_button)
                    dialog.setNegativeButton(R.string.cancel_button)
                    dialog.setListener(RemoveFromHomeCallback(section, flipboardActivity, navMethod, navFrom))
                    dialog.show(flipboardActivity, "remove_from_home")
                }
            )
        } else {
            // Adding to home needs no confirm step. It runs straight through
            // submitFavoriteWithRetry with the default showError value of true.
            builder.addItemRes(R.string.action_sheet_add_to_home, onClick = {
                submitFavoriteWithRetry(
                    SectionRepository.addToHome(section, "toc"),
                    flipboardActivity,
                    "toc",
                    section,
                    UsageEvent.EventDataType.add_to_home,
                    navMethod,
                    navFrom
                )
            })
        }
        if (showDelete) {
            val shouldDisplay: Boolean
            // Groups always get the delete entry. Other sections get it only when the owner id of
            // the user's magazine with this id equals the user's uid.
            if (section.isGroup) {
                shouldDisplay = true
            } else {
                val instance = FlipboardManager.instance
                val magazine = instance.user.getMagazine(section.getRemoteId())
                shouldDisplay =
                    magazine?.ownerid == instance.user.uid
            }
            if (shouldDisplay) {
                builder.addItem(
                    flipboardActivity.getString(R.string.action_sheet_delete_section),
                    subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
                    subtitleColor = CollectionUtil.resolveThemeColor(flipboardActivity, R.attr.textTertiary),
                    onClick = {
                        if (section.isGroup) {
                            // Groups are deleted through ActionContext, with the section's remote
                            // id as the group id.
                            ActionContext.deleteGroup(
                                section,
                                flipboardActivity,
                                section.getRemoteId(),
                                navMethod,
                                navFrom
                            )
                        } else {
                            // No target is passed here, so confirmDeleteMagazine looks it up from
                            // the user's magazines.
                            confirmDeleteMagazine(
                                flipboardActivity,
                                section,
                                navMethod,
                                navFrom
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Confirm handler for removing from home. It passes a new removal observable to
     * submitFavoriteWithRetry, so errors get the same retry and event handling as adding.
     */
    private class RemoveFromHomeCallback(
        private val section: Section, private val activity: FlipboardActivity,
        private val navMethod: UsageEvent.MethodEventData, private val navFrom: String
    ) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            submitFavoriteWithRetry(
                SectionRepository.removeFromHome(section, "toc"),
                activity,
                "toc",
                section,
                UsageEvent.EventDataType.remove_from_home,
                navMethod,
                navFrom
            )
        }
    }

    /**
     * Runs for each emission of the home removal. It reports a successful delete event and then
     * deletes the magazine through the editor.
     */
    private class DeleteSuccessHandler(
        private val section: Section,
        private val navMethod: UsageEvent.MethodEventData,
        private val navFrom: String,
        private val activity: FlipboardActivity, private val magazineTarget: String
    ) : Consumer<Any> {
        override fun accept(result: Any) {
            submitEditEvent(
                section,
                UsageEvent.EventDataType.delete,
                navMethod,
                navFrom,
                1
            )
            // The event is sent before deleteMagazine starts, so it records the home removal and
            // does not wait for the delete's outcome.
            MagazineEditor.deleteMagazine(activity, section, magazineTarget)
        }
    }

    /**
     * Runs when the home removal fails. It reports a delete event with success 0 and shows the
     * delete-failed message, and no deletion is tried.
     */
    private class DeleteErrorHandler(
        private val section: Section,
        private val navMethod: UsageEvent.MethodEventData,
        private val navFrom: String,
        private val activity: FlipboardActivity
    ) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            submitEditEvent(
                section,
                UsageEvent.EventDataType.delete,
                navMethod,
                navFrom,
                0
            )
            showDeleteFailedToast(activity)
        }
    }
}
