/*
 * Deletes, edits and hides content on a user's boards (magazine-like sections) through the flap
 * service, and builds the action sheets and dialogs that start those actions. Each network call
 * runs on the IO scheduler and is observed on the main thread, and its result is handled with
 * doOnNext, doOnError and doFinally before subscribing with a LoggingSingleObserver. Progress
 * dialogs are created by the entry methods and dismissed by whichever step finishes the request.
 * Changes are reported to the rest of the app by sending SectionSession or SectionRequest on
 * User.EVENTS.
 */
package ads.reporting

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import dialogs.EditDialogBuilder
import dialogs.ProgressDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.gui.FeedbackToast
import com.flipboard.customFeed.CustomFeedNavigator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.io.SectionRepository
import flipboard.io.SectionsDiff
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.SectionRequest
import flipboard.service.SectionSession
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import rxutil.LoggingSingleObserver
import util.CollectionUtil
import util.ScreenUtil
import util.StringFormatter
import validation.TextValidator
import ui.setTitleText

object BoardActions {

    /**
     * Deletes one board by id and removes its progress dialog. The caller must already have shown
     * loadingDialog, because every outcome ends by dismissing it. A null boardId is still sent as
     * a one-element list.
     */
    private fun performDeleteBoards(boardId: String?, activityToUse: FlipboardActivity, section: Section, loadingDialog: ProgressDialogFragment) {
        val api = FlipboardManager.instance.flapClient.getFlapService()
        val deleteBoards = api.deleteBoards(listOf(boardId))
        val observable = CollectionUtil.subscribeOnIo(deleteBoards)
        // The activity lifecycle is not bound here, so the request runs to completion even if the
        // activity goes away.
        CollectionUtil.observeOnMain(observable)
            .doOnNext { response: FlipboardBaseResponse ->
                if (response.success) {
                    // Only a successful response tells the user's listeners the section is gone. A
                    // failed response and a stream error both show the same toast.
                    User.EVENTS.send(SectionSession(FlipboardManager.instance.user, section))
                } else {
                    MagazineActions.showDeleteFailedToast(activityToUse)
                }
            }
            .doOnError { throwable: Throwable? ->
                MagazineActions.showDeleteFailedToast(activityToUse)
            }
            .doFinally {
                // Dismissed allowing state loss when the activity isn't resumed.
                DialogHelper.dismiss(activityToUse, loadingDialog)
            }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Confirms and then deletes a board section. In the confirmation handler, the progress dialog
     * is created first and then handed on, so exactly one branch is responsible for dismissing it.
     * Board sections are first refreshed through SectionRepository. Other sections go straight to
     * the delete call.
     */
    fun showDeleteBoardDialog(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>, List<Section>) -> Unit = { _, _ -> }) {
        val builder = AlertDialogFragment()
        builder.setTitle(activity.getString(R.string.delete_section_alert_title))
        builder.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
        builder.setPositiveButton(R.string.delete_button)
        builder.setNegativeButton(R.string.cancel_button)
        builder.setListener(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                val loadingDialog = ProgressDialogFragment()
                loadingDialog.setMessage(R.string.loading)
                loadingDialog.show(activity, "delete_board_loading")
                val sectionRepository = SectionRepository
                // Only board sections get the extra fetch. Its diff is passed to
                // onFavoritesChanged, which defaults to a no-op.
                if (sectionRepository.isBoardSection(section)) {
                    val singleTopicToUpdate = sectionRepository.fetchSectionsForBoard(section, "profile")
                    val sub = CollectionUtil.subscribeOnIo(singleTopicToUpdate)
                    val obs = CollectionUtil.observeOnMain(sub)
                    // Only this branch is tied to the activity lifecycle. If the activity is
                    // destroyed before the fetch returns, neither the delete nor the callback
                    // runs.
                    obs.compose(activity.getLifecycleBinder().bindToLifecycle())
                        .doOnError {
                            // On fetch failure the delete is never attempted. This branch
                            // therefore dismisses the progress dialog itself and logs the edit
                            // event with 0.
                            DialogHelper.dismiss(activity, loadingDialog)
                            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            MagazineActions.showDeleteFailedToast(activity)
                        }
                        .doOnNext { (added, removed): SectionsDiff ->
                            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            performDeleteBoards(boardId, activity, section, loadingDialog)
                            // The favorites callback runs right after the delete is started,
                            // without waiting for its response.
                            onFavoritesChanged(added, removed)
                        }
                        .subscribe(LoggingSingleObserver())
                } else {
                    performDeleteBoards(boardId, activity, section, loadingDialog)
                }
            }
        })
        builder.show(activity, "delete_board")
    }

    /**
     * Loads the current board metadata and then opens a text editor for either the title or the
     * description. The id falls back to sectionId when the section has no board id. The loading
     * dialog is dismissed in doFinally, so it closes whether or not the editor appears.
     */
    fun showEditBoardDialog(flipboardActivity: FlipboardActivity, section: Section, isEditTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val loadingDialog = ProgressDialogFragment()
        loadingDialog.setMessage(R.string.loading)
        loadingDialog.show(flipboardActivity, "edit_board")
        val api = FlipboardManager.instance.flapClient.getFlapService()
        val getBoards = api.getBoards(section.getBoardId() ?: section.sectionId)
        val observable = CollectionUtil.subscribeOnIo(getBoards)
        CollectionUtil.observeOnMain(observable)
            .doOnNext { response: BoardsResponse ->
                val tocSection = response.results.first()
                val editBuilder = EditDialogBuilder()
                if (isEditTitle) {
                    editBuilder.setInputFlags(663552)
                    editBuilder.setMaxLength(140)
                    editBuilder.setTextEnabled(true)
                    editBuilder.setText(tocSection.title)
                    // The validator accepts only text that is non-empty and shorter than 140
                    // characters. For example, 139 characters pass and an empty field fails.
                    // buildEditDialog checks it when OK is pressed.
                    editBuilder.validators.add(object : TextValidator("") {
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                            return !isEmpty && text.length < 140
                        }
                    })
                } else {
                    // The description path has no validator and no length limit, so an empty
                    // description is accepted.
                    editBuilder.setInputFlags(147456)
                    editBuilder.setLines(8)
                    editBuilder.setText(tocSection.description)
                }
                buildEditDialog(editBuilder, flipboardActivity, section, tocSection, isEditTitle, navMethod, navFrom)
            }
            .doOnError {
                flipboardActivity.getDialogHelper().showFailure(flipboardActivity.getString(R.string.edit_magazine_error_message))
            }
            .doFinally {
                DialogHelper.dismiss(flipboardActivity, loadingDialog)
            }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Shows a one-item action sheet that hides a franchise item from a board. Picking the item
     * opens a confirmation that already states the franchise is hidden. Nothing is sent until the
     * user presses OK there.
     */
    fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink,
                                franchiseTitle: String) {
        val builder = ActionSheet.create(activity)
        builder.addItem(StringFormatter.format(activity.resources.getString(R.string.hide_franchise_title_format), franchiseTitle)) {
            val alertTitle = activity.resources.getString(R.string.franchise_hidden_success_title)
            val longMessage = StringFormatter.format(activity.resources.getString(R.string.franchise_hidden_success_subtitle_format), franchiseTitle, section.title)
            val sheet = MaterialAlertDialogBuilder(activity).setTitleText(alertTitle).setMessage(longMessage)
            sheet.setPositiveButton(R.string.ok_button) { _, _ ->
                val api = FlipboardManager.instance.flapClient.getFlapService()
                // The same id is used both to fetch the board and to update it. It falls back to
                // sectionId when there is no board id.
                val boardId = section.getBoardId() ?: section.sectionId
                CollectionUtil.observeOnMain(
                    CollectionUtil.subscribeOnIo(api.getBoards(boardId))
                        .flatMap { boardsResponse: BoardsResponse ->
                            val tocSection = boardsResponse.results.firstOrNull()
                            // The exclusion update is sent with the board's current version. When
                            // the fetch returns no boards, version 0 is sent.
                            val version: Int = tocSection?.version ?: 0
                            api.updateBoardWithExclusions(boardId, featureSectionLink.remoteid, version)
                        }
                )
                .doOnNext { section.hideItem(item) }
                .doOnError {
                    FeedbackToast(activity).showFailure(activity.getString(R.string.compose_url_shorten_error))
                }
                .subscribe(LoggingSingleObserver())
            }
            // The Undo button has no listener, so pressing it only closes the dialog and no
            // request is made.
            sheet.setNegativeButton(R.string.undo_button, null)
            activity.showDialog(sheet)
        }
        builder.show()
    }

    /**
     * Sends the new title and description together, using the version read when the editor was
     * opened. Despite its name, both title and description edits come through here.
     */
    private fun performBoardTitleUpdate(activityToUse: FlipboardActivity, section: Section, tocSection: TocSection, title: String,
                                        desc: String, editEventMethod: UsageEvent.MethodEventData, editEventPageID: String) {
        val progress = ProgressDialogFragment()
        progress.setMessage(R.string.editing_magazine_progress_text)
        // Cancelling only closes the progress dialog. The request keeps running and its handlers
        // below still fire.
        progress.setListener(object : DialogListener() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        progress.show(activityToUse, "edit_board_progress")
        val api = FlipboardManager.instance.flapClient.getFlapService()
        val updateBoardMetaData = api.updateBoardDetails(tocSection.boardId, title, desc, tocSection.version)
        val sub = CollectionUtil.subscribeOnIo(updateBoardMetaData)
        val obs = CollectionUtil.observeOnMain(sub)
        obs
            .doOnNext { response: BoardsResponse ->
                MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, editEventMethod, editEventPageID, 1)
                // On success the edit event is logged with 1 and SectionRequest is sent. A success
                // message is shown and the section is reloaded so the new metadata appears.
                User.EVENTS.send(SectionRequest(FlipboardManager.instance.user, section))
                activityToUse.getDialogHelper().showSuccess(activityToUse.getString(R.string.done_button))
                SectionLoader.load(section, true, false)
            }
            .doOnError {
                MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, editEventMethod, editEventPageID, 0)
                activityToUse.getDialogHelper().showFailure(activityToUse.getString(R.string.edit_magazine_error_message))
            }
            .doFinally {
                DialogHelper.dismiss(activityToUse, progress)
            }
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Configures and shows the edit dialog only when the activity is resumed. Otherwise the edit
     * is silently dropped, and the caller's loading dialog is still dismissed by its doFinally.
     */
    private fun buildEditDialog(builder: EditDialogBuilder, activityToUse: FlipboardActivity, section: Section,
                                tocSection: TocSection, isEditTitle: Boolean, editEventMethod: UsageEvent.MethodEventData, editEventPageID: String) {
        if (activityToUse.isResumed) {
            builder.setTitle(if (isEditTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.ok_button)
            builder.setNegativeButton(R.string.cancel_button)
            builder.setListener(object : DialogListener() {
                // super.onPositive is not called and the dialog is dismissed only after valid
                // input, so invalid text keeps the dialog open. If editText is null, OK does
                // nothing.
                override fun onPositive(dialog: DialogFragment) {
                    val editText = builder.editText
                    if (editText != null) {
                        if (editText.isValid) {
                            // Each edit sends the unchanged other field from tocSection, with null
                            // mapped to an empty string. This is because the update call always
                            // carries both fields.
                            if (isEditTitle) {
                                performBoardTitleUpdate(activityToUse, section, tocSection, editText.text.toString(),
                                    tocSection.description.orEmpty(), editEventMethod, editEventPageID)
                            } else {
                                performBoardTitleUpdate(activityToUse, section, tocSection, tocSection.title.orEmpty(), editText.text.toString(),
                                    editEventMethod, editEventPageID)
                            }
                            dialog.dismiss()
                        } else {
                            // Invalid input shakes the field instead of closing the dialog.
                            ScreenUtil.shake(editText).start()
                        }
                    }
                }

                override fun onNegative(dialog: DialogFragment) {
                    dialog.dismiss()
                }

                // The keyboard is hidden on every dismissal, whether through OK, Cancel or any
                // other path.
                override fun onDismiss(dialog: DialogFragment) {
                    val v = dialog.view
                    if (v != null) {
                        ScreenUtil.hideKeyboard(v)
                    }
                }
            })
            builder.show(activityToUse, "edit_dialog")
        }
    }

    /**
     * Builds the board options sheet with four entries: edit title, edit description, edit sources
     * and delete. Each entry passes the same navMethod and navFrom on so the resulting usage
     * events share their origin.
     */
    fun showSectionOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val builder = ActionSheet.create(flipboardActivity)
        builder.addItem(flipboardActivity.getString(R.string.magazine_editing_edit_title)
        ) { showEditBoardDialog(flipboardActivity, section, true, navMethod, navFrom) }
        builder.addItem(flipboardActivity.getString(MagazineActions.editDescriptionRes)
        ) { showEditBoardDialog(flipboardActivity, section, false, navMethod, navFrom) }
        builder.addItem(flipboardActivity.getString(R.string.action_sheet_edit_sources)) {
            CustomFeedNavigator.openCustomFeedForSection(flipboardActivity, section, navFrom)
        }
        // The delete entry shows the section title as a subtitle and uses the theme's tertiary
        // text color. It passes the board id, or sectionId as a fallback, to the delete
        // confirmation.
        builder.addItem(flipboardActivity.getString(R.string.action_sheet_delete_section),
            StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
            titleColor = CollectionUtil.resolveThemeColor(flipboardActivity, R.attr.textTertiary)
        ) { showDeleteBoardDialog(section, flipboardActivity, section.getBoardId() ?: section.sectionId, navMethod, navFrom) }
        builder.show()
        // The menu is logged after it is shown.
        SectionMenuLogger.logSectionMenu(section, navFrom)
    }

    /**
     * Deletes every board whose root topic matches topicSection. It first fetches all boards and
     * keeps the matching ones. It then removes the topic's local sections, if any, and finally
     * deletes the matching boards in one request. No dialog or lifecycle binding is involved.
     */
    fun deleteTopicBoards(topicSection: Section, navFrom: String) {
        val api = FlipboardManager.instance.flapClient.getFlapService()
        CollectionUtil.subscribeOnIo(api.getAllBoards())
            .flatMap { boardsResponse: BoardsResponse ->
                var boardsToDelete = boardsResponse.results
                    .filter {
                        val boardTopicRemoteId = it.rootTopic?.remoteid
                        // Boards without a root topic never match. A null remote id on
                        // topicSection therefore matches nothing.
                        boardTopicRemoteId != null && boardTopicRemoteId == topicSection.getRemoteId()
                    }

                var relatedBoardsToDeleteSingle = Observable.just(boardsToDelete)
                val sectionRepo = SectionRepository
                // Sections in the topic are removed before the boards are deleted. The map step
                // discards that call's result and passes the filtered board list on unchanged.
                val sectionsInTopic: List<Section> = sectionRepo.getSectionsByTopic(topicSection.getRemoteId())
                if (sectionsInTopic.isNotEmpty()) {
                    relatedBoardsToDeleteSingle = CollectionUtil.subscribeOnIo(sectionRepo.removeSectionsFromTopic(sectionsInTopic, navFrom))
                        .map { boardsToDelete }
                }
                relatedBoardsToDeleteSingle
            }
            .flatMap { relatedBoardsToDelete: List<TocSection> ->
                if (relatedBoardsToDelete.isNotEmpty()) {
                    val boardIdsToDeleteRemoteIds: MutableList<String> = ArrayList()
                    relatedBoardsToDelete.forEach {
                        val boardId = it.boardId
                        // Boards without a boardId are left out of the request. For example, if
                        // three boards match and one has a null boardId, two ids are sent.
                        if (boardId != null) {
                            boardIdsToDeleteRemoteIds.add(boardId)
                        }
                    }
                    CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().deleteBoards(boardIdsToDeleteRemoteIds)))
                        .doOnNext {
                            // On success, each deleted board the user still has is announced with
                            // SectionSession. Boards whose remoteid is not found through
                            // getSectionById are skipped.
                            if (it.success) {
                                relatedBoardsToDelete.forEach {
                                    val user = FlipboardManager.instance.user
                                    user.getSectionById(it.remoteid.orEmpty())?.let { board -> User.EVENTS.send(SectionSession(user, board)) }
                                }
                            }
                        }
                } else {
                    Observable.empty<FlipboardBaseResponse>()
                }
            }
            .subscribe(LoggingSingleObserver())
    }
}
