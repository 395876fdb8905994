package flipboard.gui.section

import android.view.View
import androidx.lifecycle.lifecycleScope
import dialogs.AlertDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.FlipboardDialog
import flipboard.io.SectionIo
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.RequestManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.ServiceRequests.RequestCallback
import flipboard.service.flipboardSettings
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import json.JsonUtils
import jsontypes.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import observables.CollectionUtil
import prefs.PrefsHelper
import ads.reporting.MagazineActions
import rxutil.LoggingSingleObserver
import torrilia.LayoutUtils
import torrilia.UserSession

/**
 * Preference key holding a JSON array of magazine remote ids, each marking a magazine whose group
 * prompt is still pending.
 */
private const val GROUP_MAGAZINE_PROMPT_LIST_KEY = "group_magazine_prompt_list"

private fun FlipboardActivity.acceptContributorInvite(section: Section, invite: Invite, onSuccess: () -> Unit) {
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()

    // The usage event is already submitted; a missing target or token ends here silently, with no
    // dialog and no callback.
    lifecycleScope.launch(Dispatchers.IO) {
        val magazineTarget = invite.magazineTarget ?: return@launch
        val token = invite.inviteToken ?: return@launch

        withContext(Dispatchers.Main) {
            val result = InviteRepository.getInstance().acceptInvite(this@acceptContributorInvite, magazineTarget, token)
            // A null result counts as a failure, and the failure dialog falls back to the generic
            // message.
            if (result != null && result.isSuccess()) {
                onSuccess()
            } else {
                showInviteFailure(result?.displaymessage)
            }
        }
    }
}

fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    // Wraps the caller's callback so the accepted-invite cleanup and dialog always run first.
    val success = {
        activity.showInviteAccepted(inviteId, section)
        onSuccess()
    }
    // An unknown invite id does nothing at all.
    val invite = InviteRepository.getInstance().getInvite(inviteId) ?: return

    // Logged-out users must sign in first; acceptance runs only after a successful login.
    if (UserSession.isLoggedOut()) {
        activity.showLoginRequiredDialog(invite) {
            activity.acceptContributorInvite(section, invite, success)
        }
    } else {
        activity.acceptContributorInvite(section, invite, success)
    }
}

fun findOrCreateBoardForTopic(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, topicTitle: String?) {
    val createStatId = "topical_board"
    val flipboardManager = FlipboardManager.instance
    // Reuses a board whose root topic matches, so repeated calls do not create duplicates.
    CollectionUtil.toObservable(flipboardManager.api.boardsObservable).flatMap<Int> { sectionsResponse: BoardsResponse ->
        val matchingSection = sectionsResponse.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
        if (matchingSection != null) {
            associateBoardWithMagazine(Section(matchingSection), magazineSection, rootTopicId)
        } else CollectionUtil.asObservable(flipboardManager.api.flipboardApi.createBoardWithTopic(topicTitle, rootTopicId, listOf(rootTopicId)).map {
            Section(it.results.first())
        }).flatMap<Int> { newBoardSection ->
            RequestManager.enqueue(BoardRequest(flipboardManager.magazineStore, newBoardSection.remoteId))
            MagazineActions.logSectionShare(createStatId, 1, "home_carousel", newBoardSection.tocSection)
            SectionIo.createBoard(newBoardSection, "board_creation").subscribe(LoggingSingleObserver())
            associateBoardWithMagazine(newBoardSection, magazineSection, rootTopicId)
        }.doOnError { MagazineActions.logSectionShare(createStatId, 0, "home_carousel") }
    }.doAfterTerminate {
        MagazineActions.submitMagazineVisibilityEvent(activity, magazineSection, rootTopicId, "magazine_create")
    }.subscribe(LoggingSingleObserver())
}

/**
 * Emits 1 on success and 0 on failure; errors are swallowed so callers always get one value to
 * log.
 */
private fun associateBoardWithMagazine(boardSection: Section, magazineSection: Section, flintTopicId: String) =
    CollectionUtil.toObservable(FlipboardManager.instance.api.flipboardApi.updateBoardMagazines(boardSection.boardId, listOf(magazineSection.remoteId), boardSection.tocSection.getVersion())).map { 1 }.onErrorReturn { 0 }.doOnNext { success ->
        UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
            set(UsageEvent.CommonEventData.target_id, flintTopicId)
            set(UsageEvent.CommonEventData.section_id, boardSection.remoteId)
            set(UsageEvent.CommonEventData.success, success)
            submit()
        }
    }

private fun FlipboardActivity.showInviteAccepted(inviteId: String?, section: Section) {
    val flipboard = FlipboardManager.instance
    // Reset and clearing happen only once the manager is ready; the refresh always runs.
    if (flipboard.isReady) {
        flipboard.reset()
        flipboard.magazineStore.clearMagazines()
    }
    flipboard.magazineStore.refreshMagazines()

    // Drops the stored invite so the same id cannot be accepted again.
    InviteRepository.getInstance().remove(inviteId)
    SectionLoader.load(section, true, false)

    AlertDialogFragment().apply {
        setTitle(R.string.accept_invite_success_title)
        setMessage(R.string.accept_invite_success_subtitle)
        setPositiveButton(R.string.accept_invite_success_positive_button)
    }.show(supportFragmentManager, "invite_accepted_cta")
}

fun removeGroupPrompt(remoteId: String) {
    val magazineIds = loadPromptList()
    magazineIds.remove(remoteId)
    savePromptList(magazineIds)
}

private fun FlipboardActivity.showInviteFailure(message: String?) {
    // Posts to the UI thread so the dialog can be shown whatever thread the caller is on.
    runOnUiThread {
        val failAlert = AlertDialogFragment().apply {
            setTitle(R.string.accept_invite_alert_title)
            // Null or empty server messages fall back to the generic text.
            if (message.isNullOrEmpty()) {
                setMessage(R.string.accept_invite_alert_message)
            } else {
                setMessage(message)
            }
            setPositiveButton(R.string.ok_button)
        }
        failAlert.show(supportFragmentManager, "accept_invite")
    }
}

fun showInvalidInviteDialog(activity: FlipboardActivity, invalidInvite: Invite) {
    val failMessage = invalidInvite.getInviteFailureMessage()
    val failAlert = AlertDialogFragment().apply {
        setTitle(R.string.accept_invite_alert_title)
        setMessage(failMessage)
        setPositiveButton(R.string.ok_button)
    }
    failAlert.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

private fun FlipboardActivity.showLoginRequiredDialog(invite: Invite, onSuccess: (() -> Unit)?) {
    val alert = FlipboardDialog.create(this,
            getString(R.string.accept_invite_logged_out_title),
            getString(R.string.accept_invite_logged_out_description, invite.title ?: ""),
            false)

    alert.setPositiveButton(R.string.continue_button) {
        AccountLoginActivity.launchForResult(this,
                "invite",
                showSkipButton = false,
                requestCode = 10026) { result ->
            if (result.isSuccess) {
                onSuccess?.invoke()
            }
        }
    }
    alert.setNegativeButton(R.string.cancel_button)
    alert.show()
}

fun confirmRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // Normalizes both "auth/x" and "x" to "auth/x" before the store lookup.
    val masterMagazineRemoteId =
        "auth/${section.remoteId.removePrefix("auth/")}"
    val magazine =
        FlipboardManager.instance.magazineStore.getMagazine(masterMagazineRemoteId) ?: return
    val key = magazine.magazineTarget ?: return

    val currentAuthorId = FlipboardManager.instance.magazineStore.currentUserId
    val contributor =  section.contributors?.firstOrNull { it.userid == currentAuthorId } ?: return
    val dialog = AlertDialogFragment().apply {
        setTitle(R.string.action_sheet_remove_self_from_contributors)
        setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.title))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
    }

    dialog.setOnConfirmListener {
        section.removeContributor(key, contributor, object : RequestCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.magazineStore.refreshMagazines()
                // A still-visible magazine is reloaded; otherwise the screen closes, but only
                // while resumed and once the manager is ready.
                if (magazine.isMagazineVisible) {
                    SectionLoader.load(section, false, false)
                } else if (activity.isResumed) {
                    FlipboardManager.instance.runWhenReady {
                        activity.finish()
                    }
                }
            }

            override fun onFailure(errorMessage: String?) {
                // Skips the toast when the activity is no longer in the foreground.
                if (activity.isResumed) {
                    FeedbackToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
                }
            }
        })
    }
    dialog.showInActivity(activity, "remove_self_from_contributors")
}

fun maybeShowGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
    val magazineIds = loadPromptList()
    if (magazineIds.any{it == section.remoteId}) {
        LayoutUtils.showSnackbar(activity.bottomSheetLayout, activity, R.string.group_magazine_prompt_message, R.string.view) {
            activity.showGroupMagazineFromPrompt(section, it)
        }
        // The id is removed as soon as the snackbar shows, so the prompt appears once; remove
        // drops only the first matching entry.
        magazineIds.remove(section.remoteId)
        savePromptList(magazineIds)
    }
}

private fun loadPromptList(): MutableList<String> {
    val promptListString = PrefsHelper.getString(flipboardSettings, GROUP_MAGAZINE_PROMPT_LIST_KEY)
    // Null or blank storage means an empty list; a parse that yields null throws here.
    return if (promptListString == null || promptListString.isBlank()) {
        mutableListOf()
    } else {
        JsonUtils.fromJson(promptListString, object : TypeToken<MutableList<String>>() {})!!
    }
}

private fun savePromptList(magazineIds: MutableList<String>) {
    val promptListString = JsonUtils.toJson(magazineIds)
    FlipboardManager.instance.sharedPreferences.edit().putString(GROUP_MAGAZINE_PROMPT_LIST_KEY, promptListString).apply()
}

private fun FlipboardActivity.showGroupMagazineFromPrompt(section: Section, view: View) {
    MagazineActions.openMatchingSmartMagazine(this@showGroupMagazineFromPrompt, section)
    MagazineActions.logMagazineView(section)
}
