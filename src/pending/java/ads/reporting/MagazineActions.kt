package ads.reporting

import flipboard.gui.ActionSheet
import torrilia.IntentFactory
import actions.MagazineReporter
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.flipboard.customFeed.CustomFeedNavigator
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import dialogs.ProgressDialogFragment
import feeds.CustomFeeds
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.section.ArticleNavigator
import flipboard.gui.section.SectionSharing
import flipboard.gui.section.ShareOrigin
import flipboard.gui.section.ShareTarget
import flipboard.gui.section.ItemLinkOpener
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.SocialActions
import ui.createmagazine.CreateMagazinePresenter
import rxutil.LoggingSingleObserver
import rxutil.ValueHolder
import rxutil.bindActivityCompose
import toolbox.CollectionUtil
import toolbox.StringFormatter
import usage.UsageEventFactory
import java.util.Locale

object MagazineActions {
    @JvmStatic
    val editDescriptionRes: Int

    init {
        editDescriptionRes = R.string.magazine_editing_edit_description
    }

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
        // Every visibility other than privateMagazine is reported as public_mag.
        val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"

        submitMagazineUsageEvent(type, success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
    }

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
        // The user's magazine count at the moment the event is built.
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
        val event = submitMagazineUsageEvent(
            type,
            success,
            navFrom,
            section?.remoteid,
            section?.title,
            section?.description?.length
        ).set(UsageEvent.CommonEventData.section_id, section?.remoteid)
        // The target id is the subsection remote ids joined by commas, e.g. subsections "a" and
        // "b" give "a,b". With a null section every section field is null.
        event.set(
            UsageEvent.CommonEventData.target_id,
            section?.subsections?.joinToString(",") { it.remoteid }
        ).submit()
    }

    @JvmStatic
    fun submitMagazineVisibilityEventAlias(
        eventAction: UsageEvent.EventAction,
        s1: String?,
        s3: String?,
        s4: String?,
        s5: String?
    ) {
        // s1 is sent as both section id and magazine id. The target id is always email.
        val usageEvent = UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, s1)
            .set(UsageEvent.CommonEventData.magazine_id, s1)
            .set(UsageEvent.CommonEventData.partner_id, s3)
            .set(UsageEvent.CommonEventData.url, s4)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, s5)
        usageEvent.submit()
    }

    @JvmStatic
    fun submitFavoriteWithRetry(
        single: jm.l_2<*>,
        activity: FlipboardActivity,
        navFromForFavorite: String,
        section: Section,
        eventType: UsageEvent.EventDataType,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showError: Boolean = true
    ) {
        val loading = ProgressDialogFragment()
        loading.setText(R.string.loading)
        loading.showIn(activity, "loading")
        // The loading dialog is dismissed in the final step, on success and failure alike. The
        // binding ties the request to the activity's lifecycle.
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(single))
            .bindActivityCompose(activity)
            .F { submitEditEvent(section, eventType, navMethod, navFrom, 1) }
            .D { throwable: Throwable ->
                submitEditEvent(section, eventType, navMethod, navFrom, 0)
                if (showError) {
                    if (throwable is InvalidStateException) {
                        // For this error the user is offered a retry. The retry re-runs this whole
                        // method, so it shows a new loading dialog and submits its own events.
                        FavoriteUpdateAction.run(activity, section.title) {
                            submitFavoriteWithRetry(
                                ItemLinkOpener.addToHome(section, navFromForFavorite),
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
                        val dialog = AlertDialogFragment()
                        dialog.setTitleRes(R.string.compose_upload_failed_title)
                        dialog.setMessageRes(R.string.please_try_again_later)
                        dialog.show(activity, "error")
                    }
                }
            }.A { loading.dismiss() }
            .d(LoggingSingleObserver())
    }

    @JvmStatic
    fun submitEditEvent(
        section: Section,
        type: UsageEvent.EventDataType,
        data: UsageEvent.MethodEventData?,
        navFrom: String,
        success: Int
    ) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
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
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.contentType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, section.items.filter { item -> !item.isSectionCover }.size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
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
        val instance = FlipboardManager.instance
        val magazine = instance.user.findMagazineByTarget(section.meta.magazineTarget)
        val builder = ActionSheet.create(flipboardActivity)
        // Editing is offered only for a magazine the current user authored.
        if (magazine != null && magazine.author?.userid == instance.user.uid) {
            builder.addItem(
                StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), magazine.title),
                onClick = { showMagazineSettings(flipboardActivity, section, magazine, navMethod, navFrom) }
            )
        }
        if (showShare && section.isShareable) {
            builder.addItemRes(R.string.share_button, onClick = {
                SectionSharing.share(
                    ShareOrigin(flipboardActivity, section, "magazine_header"),
                    ShareTarget.SectionTarget(section)
                )
            })
        }
        addSectionActions(builder, flipboardActivity, section, navMethod, navFrom, true)
        builder.show()
    }

    @JvmStatic
    fun showPrivacyDialog(
        flipboardActivity: FlipboardActivity, section: Section,
        magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String
    ) {
        var privacyChangeFailed = false
        val builder = ActionSheet.create(flipboardActivity)
        val privacyView = builder.inflate(R.layout.privacy_item)
        val privacyToggle = privacyView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
        privacyToggle.isChecked = !magazine.isMagazineVisible()
        privacyToggle.setOnCheckedChangeListener { button, isChecked ->
            // the toggle already matches the magazine's current visibility
            if (magazine.isMagazineVisible() == !privacyToggle.isChecked) {
                return@setOnCheckedChangeListener
            }
            val loading = ProgressDialogFragment()
            loading.setMessage(R.string.editing_magazine_progress_text)
            loading.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            val visibility =
                if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            CollectionUtil.observeOnMain(
                CollectionUtil.subscribeOnIo(
                    FlipboardManager.instance.flap.magazineEditor.updateMagazine(
                        magazine.magazineTarget,
                        visibility.key,
                        magazine.title,
                        magazine.description ?: "",
                        magazine.magazineContributorsCanInviteOthers
                    )
                )
            )
                .F { baseResponse: FlipboardBaseResponse ->
                    if (baseResponse.success) {
                        // The flag is shared by every toggle change made while this sheet is open,
                        // so a success must clear a failure left over from an earlier attempt.
                        privacyChangeFailed = false
                        // The local model is only updated after the server confirms. The saved
                        // magazine and the section reload then both see the new visibility.
                        magazine.magazineVisibility = visibility
                        FlipboardManager.instance.user.saveMagazine(magazine)
                        flipboardActivity.feedbackHud.showSuccess(flipboardActivity.getString(R.string.done_button))
                        SectionLoader.reload(section, true, false)
                        submitEditEvent(
                            section,
                            UsageEvent.EventDataType.edit_privacy,
                            navMethod,
                            navFrom,
                            1
                        )
                    } else {
                        privacyChangeFailed = true
                        flipboardActivity.feedbackHud.showError(flipboardActivity.getString(R.string.edit_magazine_error_message))
                    }
                }
                .D { _: Throwable ->
                    privacyChangeFailed = true
                    // Reverting the toggle re-enters the listener. The guard above then sees the
                    // toggle matching the stored visibility and returns without a new request.
                    button.isChecked = !button.isChecked
                    flipboardActivity.feedbackHud.showError(flipboardActivity.getString(R.string.edit_magazine_error_message))
                }
                .A {
                    // A successful change reports its own success event, so only failures are
                    // reported here. Both a false success flag and a thrown error set the flag.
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
                    // case the dialog is left showing.
                    if (flipboardActivity.isResumed) {
                        loading.dismiss()
                    }
                }
                .d(LoggingSingleObserver())
        }
        builder.addView(privacyView)
        builder.show()
    }

    @JvmStatic
    fun showMagazineSettings(
        flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine,
        navMethod: UsageEvent.MethodEventData, navFrom: String
    ) {
        val builder = ActionSheet.create(flipboardActivity)
        builder.addItem(
            flipboardActivity.getString(R.string.edit_magazine_title),
            onClick = {
                val intent = CreateMagazinePresenter.intentForEdit(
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
            onClick = { IntentFactory.openContributors(flipboardActivity, section.remoteId, navFrom) })
        builder.addItem(
            flipboardActivity.getString(R.string.action_sheet_reset_cover),
            onClick = { resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom) })
        builder.addItem(
            flipboardActivity.getString(R.string.magazine_menu_privacy),
            onClick = { showPrivacyDialog(flipboardActivity, section, magazine, navMethod, navFrom) })
        builder.addItem(
            flipboardActivity.getString(R.string.action_sheet_delete_section),
            subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
            subtitleColor = CollectionUtil.getAttrColor(flipboardActivity, R.attr.textTertiary),
            onClick = { confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }
        )
        builder.show()

        // The settings-open event is submitted as soon as the sheet is shown, whatever the user
        // picks.
        ActivityLifecycleProvider.logSettingsOpened(section, navFrom)
        val ev = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        ev.submit()
    }

    @JvmStatic
    fun resetMagazineCover(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        MagazineReporter.resetCover(magazine, object : FlapService.ResultCallback<Map<String, Any>> {
            public override fun onSuccess(result: Map<String, Any>) {
                val log = MagazineReporter.log
                // The main log uses the bare tag, and other logs add their name after a colon.
                if (log.isEnabled) {
                    Log.d(
                        if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "successfully reset the cover: $result"
                    )
                }
                submitEditEvent(
                    section,
                    UsageEvent.EventDataType.change_cover,
                    navMethod,
                    navFrom,
                    1
                )
                // Only success shows feedback. A failure is just logged and reported as an event.
                FeedbackToast.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.done_button))
            }

            // The failure is reported with success 0 and no message is shown to the user.
            public override fun onFailure(message: String) {
                val log = MagazineReporter.log
                if (log.isEnabled) {
                    Log.d(
                        if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "resetting the magazine cover has failed: $message"
                    )
                }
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

    private fun shareMagazineLink(
        activity: FlipboardActivity,
        userName: String,
        sectionId: String,
        sectionTitle: String,
        sectionUrl: String?,
        partnerId: String?,
        navFrom: String
    ) {
        FlipboardManager.instance.flap.createShareLinks(activity, sectionId, sectionTitle, null, true, partnerId)
            .F { (longUrl, shortUrl) ->
                SocialActions.shareMagazine(
                    activity,
                    userName,
                    sectionTitle,
                    longUrl,
                    shortUrl,
                    sectionId,
                    sectionUrl,
                    navFrom
                )
            }
            .d(LoggingSingleObserver())
    }

    @JvmStatic
    fun openMatchingSmartMagazine(activity: FlipboardActivity, section: Section) {
        // find a smart magazine this section belongs to
        findSmartMagazine(section.remoteId)
            .F { optionalMatchedSmartMagazine ->
                val smartMagazine = optionalMatchedSmartMagazine.value
                // An empty holder means no board matched or loading failed. Either way the smart
                // magazine list opens instead.
                if (smartMagazine != null) {
                    ArticleNavigator.forTocSection(smartMagazine).open(activity, "magazine_view")
                } else {
                    IntentFactory.openSmartMagazines(activity, "magazine_view")
                }
            }
            .d(LoggingSingleObserver())
    }

    @JvmStatic
    fun confirmDeleteMagazine(
        flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String,
        magazineTarget: String? = FlipboardManager.instance.user.findMagazineById(section.remoteId)?.magazineTarget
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
                // The default target is looked up by section remote id when the method is called.
                // With no such magazine, or an empty target, nothing is deleted and only the
                // failure toast appears.
                if (magazineTarget.isNullOrEmpty()) {
                    showDeleteFailedToast(flipboardActivity)
                } else {
                    // A magazine on the home screen is removed from home first. It is deleted only
                    // if that removal succeeds, through DeleteSuccessHandler. A failed removal
                    // leaves the magazine in place.
                    if (ItemLinkOpener.isInHome(section)) {
                        val loading = ProgressDialogFragment()
                        loading.setText(R.string.loading)
                        loading.showIn(flipboardActivity, " delete_magazine")
                        CollectionUtil.observeOnMain(
                            CollectionUtil.subscribeOnIo(
                                ItemLinkOpener.removeFromHome(section, "profile")
                            )
                        )
                            .bindActivityCompose(flipboardActivity)
                            .D(DeleteErrorHandler(section, navMethod, navFrom, flipboardActivity))
                            .F(DeleteSuccessHandler(section, navMethod, navFrom, flipboardActivity, magazineTarget))
                            .A { loading.dismiss() }
                            .d(LoggingSingleObserver())
                    } else {
                        // This path reports no delete edit event. Only the home-removal path does.
                        MagazineReporter.deleteMagazine(flipboardActivity, magazineTarget)
                    }
                }
            }
        })
        dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
    }

    @JvmStatic
    fun showDeleteFailedToast(activity: FlipboardActivity) {
        activity.feedbackHud.showError(activity.resources.getString(R.string.flip_error_delete_failed))
    }

    @JvmStatic
    fun shareSection(
        activity: FlipboardActivity,
        section: Section,
        magazineTitle: String?,
        navFrom: String
    ) {
        createMagazineShareLink(
            activity,
            section.remoteId,
            section.title,
            section.url,
            magazineTitle,
            navFrom
        )
    }

    @JvmStatic
    fun shareMagazine(magazine: Magazine, activity: FlipboardActivity, partnerId: String?, navFrom: String) {
        // A magazine share has no section url.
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
        // Sharing needs the flipboard account for the user name and a title for the link. Without
        // either, only an error toast is shown.
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        if (account == null || sectionTitle == null) {
            FeedbackToast.showError(activity, activity.getString(R.string.share_error_generic))
            return
        }

        // A blank partner id counts as missing. The fallback is the root topic of the matching
        // smart magazine. With no match, or a failed lookup, the link is still created, with a
        // null partner id.
        if (magazinePartnerId == null || magazinePartnerId.isBlank()) {
            findSmartMagazine(sectionId)
                .F { optionalMatchedSmartMagazine ->
                    shareMagazineLink(
                        activity,
                        account.getName(),
                        sectionId,
                        sectionTitle,
                        sectionUrl,
                        optionalMatchedSmartMagazine.value?.rootTopic?.remoteid,
                        navFrom
                    )
                }
                .d(LoggingSingleObserver())
        } else {
            shareMagazineLink(
                activity,
                account.getName(),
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
        val customFeedStatus = CustomFeeds
        // The choice between magazine and feed appears only when custom feeds are enabled and the
        // user has not opted out. Otherwise magazine creation opens directly.
        if (customFeedStatus.isEnabled() && !customFeedStatus.hasOptedOut()) {
            val builder = ActionSheet(activity)
            // Locale.ROOT keeps upper-casing independent of the device locale, e.g. the Turkish
            // dotted and dotless i.
            val title = activity.getString(R.string.custom_feeds_mvp_selector_title).uppercase(Locale.ROOT)
            builder.setTitle(title)
            builder.addItemRes(R.string.make_a_magazine_title, R.string.make_a_magazine_for_collecting_subtitle, onClick = { activity.startActivity(CreateMagazinePresenter.intentForCreate(activity, showAddToMagazine, navFrom, magazinePageTitle)) })
            builder.addItemRes(R.string.custom_feeds_mvp_make_a_feed_title, R.string.custom_feeds_mvp_make_a_feed_description, onClick = { CustomFeedNavigator.openCustomFeed(activity, navFrom) })
            builder.show()
        } else {
            activity.startActivity(CreateMagazinePresenter.intentForCreate(activity, showAddToMagazine, navFrom, magazinePageTitle))
        }
    }

    /**
     * Loads the boards and emits the smart magazine containing the given remote id,
     * or an empty holder when none matches or loading fails.
     */
    @JvmStatic
    fun findSmartMagazine(remoteId: String): jm.l_2<ValueHolder<TocSection>> {
        // Errors are mapped to an empty holder, so subscribers never get an error and always
        // receive one value. A failed load and no match look the same to callers.
        return CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flap.boards()))
            .f0 { boardsResponse ->
                ValueHolder<TocSection>(
                    boardsResponse.results
                        .firstOrNull { it.magazines.any { link -> Section.isSameId(remoteId, link.remoteid) } }
                )
            }
            .l0 { ValueHolder<TocSection>(null) }
    }

    @JvmStatic
    fun addSectionActions(
        builder: ActionSheet, flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String, showDelete: Boolean = true
    ) {
        if (ItemLinkOpener.isInHome(section)) {
            builder.addItem(
                flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.title),
                subtitleColor = CollectionUtil.getAttrColor(flipboardActivity, R.attr.textTertiary),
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
            builder.addItemRes(R.string.action_sheet_add_to_home, onClick = {
                submitFavoriteWithRetry(
                    ItemLinkOpener.addToHome(section, "toc"),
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
            // Groups always get the delete item. Other sections get it only when the current user
            // authored the matching magazine.
            if (section.isGroup) {
                shouldDisplay = true
            } else {
                val instance = FlipboardManager.instance
                val magazine = instance.user.findMagazineByTarget(section.meta.magazineTarget)
                shouldDisplay =
                    magazine?.author?.userid == instance.user.uid
            }
            if (shouldDisplay) {
                builder.addItem(
                    flipboardActivity.getString(R.string.action_sheet_delete_section),
                    subtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
                    subtitleColor = CollectionUtil.getAttrColor(flipboardActivity, R.attr.textTertiary),
                    onClick = {
                        if (section.isGroup) {
                            // Groups go through group deletion. Everything else goes through the
                            // magazine confirmation dialog, whose target comes from its default
                            // lookup.
                            ActionContext.deleteGroup(
                                section,
                                flipboardActivity,
                                section.groupId,
                                navMethod,
                                navFrom
                            )
                        } else {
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

    private class RemoveFromHomeCallback(
        private val section: Section, private val activity: FlipboardActivity,
        private val navMethod: UsageEvent.MethodEventData, private val navFrom: String
    ) : DialogListener() {
        public override fun onConfirm(dialog: DialogFragment) {
            // Removal uses the same loading, event and error handling as adding to home.
            submitFavoriteWithRetry(
                ItemLinkOpener.removeFromHome(section, "toc"),
                activity,
                "toc",
                section,
                UsageEvent.EventDataType.remove_from_home,
                navMethod,
                navFrom
            )
        }
    }

    private class DeleteSuccessHandler(
        private val section: Section,
        private val navMethod: UsageEvent.MethodEventData,
        private val navFrom: String,
        private val activity: FlipboardActivity, private val magazineTarget: String
    ) : mm.e_2<Any> {
        public override fun accept(result: Any) {
            // Success here means removal from home worked. The event is sent before the magazine
            // delete is requested.
            submitEditEvent(
                section,
                UsageEvent.EventDataType.delete,
                navMethod,
                navFrom,
                1
            )
            MagazineReporter.deleteMagazine(activity, magazineTarget)
        }
    }

    private class DeleteErrorHandler(
        private val section: Section,
        private val navMethod: UsageEvent.MethodEventData,
        private val navFrom: String,
        private val activity: FlipboardActivity
    ) : mm.e_2<Throwable> {
        public override fun accept(throwable: Throwable) {
            submitEditEvent(
                section,
                UsageEvent.EventDataType.delete,
                navMethod,
                navFrom,
                0
            )
            // The delete failed event is sent before the toast, and the magazine is not deleted.
            showDeleteFailedToast(activity)
        }
    }
}
