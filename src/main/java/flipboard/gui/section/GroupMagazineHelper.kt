/*
 * Helpers that run group-magazine flows from an activity: accepting contributor invites, linking a
 * topic board to a magazine, removing yourself as a contributor, and a one-shot snackbar prompt.
 * Invite acceptance goes from acceptInvite through an optional login dialog into
 * acceptContributorInvite, and then to either showInviteAccepted or showInviteFailure. Board
 * linking chains Rx singles: it fetches boards, reuses or creates one for the topic, attaches the
 * magazine, and shares the magazine afterwards whatever the outcome. The prompt list is a JSON
 * string array in flipboardSettings. loadPromptList and savePromptList read and rewrite it whole,
 * so callers load, change and save in that order.
 */
package flipboard.gui.section

import androidx.lifecycle.lifecycleScope
import analytics.logBoardCreate
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.ConfirmDialog
import flipboard.io.addSectionToHome
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.SocialClient
import flipboard.service.User
import flipboard.service.flipboardSettings
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import json.JsonUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.CollectionUtil
import ads.reporting.MagazineActions
import rxutil.LoggingSingleObserver
import torrilia.LayoutUtils
import torrilia.UserSession
import androidx.fragment.app.DialogFragment

/**
 * Settings key holding the magazine remote ids that still owe a prompt, stored as a JSON array of
 * strings.
 */
private const val GROUP_MAGAZINE_PROMPT_LIST_KEY = "group_magazine_prompt_list"

/**
 * The usage event is submitted before the null checks, so it is logged even when the invite lacks
 * a target or token and nothing else happens. Missing fields end the coroutine silently. The
 * repository call then runs on Main, and a null result or success false shows the failure dialog
 * with the server's message.
 */
private fun FlipboardActivity.acceptContributorInvite(section: Section, invite: Invite, onSuccess: () -> Unit) {
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()

    lifecycleScope.launch(Dispatchers.IO) {
        val magazineTarget = invite.magazineTarget ?: return@launch
        val token = invite.inviteToken ?: return@launch

        withContext(Dispatchers.Main) {
            val result = InviteRepository.getInstance().acceptInvite(this@acceptContributorInvite, magazineTarget, token)
            if (result != null && result.success) {
                onSuccess()
            } else {
                showInviteFailure(result?.errormessage)
            }
        }
    }
}

/**
 * The caller's callback is wrapped so the confirmation dialog and magazine refresh come first. An
 * id unknown to the repository returns with no callback and no dialog. Anonymous users must log in
 * first, and acceptance runs only if that login succeeds.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    val success = {
        activity.showInviteAccepted(inviteId, section)
        onSuccess()
    }
    val invite = InviteRepository.getInstance().getInvite(inviteId) ?: return

    if (UserSession.isAnonymousUser()) {
        activity.showLoginRequiredDialog(invite) {
            activity.acceptContributorInvite(section, invite, success)
        }
    } else {
        activity.acceptContributorInvite(section, invite, success)
    }
}

/**
 * If any fetched board's root topic id equals rootTopicId, the first match is associated.
 * Otherwise a board is created with that topic as its root and sole topic, then announced, logged,
 * added to home and associated. The share runs on the main thread after the chain ends, on success
 * or error.
 */
fun findOrCreateBoardForTopic(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, topicTitle: String?) {
    val createStatId = "topical_board"
    val flipboardManager = FlipboardManager.instance
    CollectionUtil.subscribeOnIo(flipboardManager.flapClient.fetchBoards()).flatMap<Int> { sectionsResponse: BoardsResponse ->
        val matchingSection = sectionsResponse.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
        if (matchingSection != null) {
            associateBoardWithMagazine(matchingSection, magazineSection, rootTopicId)
        } else flipboardManager.flapClient.getFlapService().createBoardWithRootTopic(topicTitle, rootTopicId, listOf(rootTopicId)).map {
            // Only the first board in the creation response is used, and an empty result list
            // makes first() throw, which ends the chain in error.
            it.results.first()
        }.flatMap<Int> { newBoardSection ->
            User.EVENTS.send(BoardRequest(flipboardManager.user, newBoardSection.remoteid!!))
            logBoardCreate(createStatId, 1, "home_carousel", newBoardSection)
            // The add-to-home single is subscribed on its own, so its outcome neither delays nor
            // fails the association that follows.
            addSectionToHome(Section(newBoardSection.remoteid, newBoardSection.feedType, newBoardSection.title, newBoardSection.service, null, false), "board_creation").subscribe(LoggingSingleObserver())
            associateBoardWithMagazine(newBoardSection, magazineSection, rootTopicId)
        }.doOnError { logBoardCreate(createStatId, 0, "home_carousel") }
    }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
        MagazineActions.shareSection(activity, magazineSection, rootTopicId, "magazine_create")
    }.subscribe(LoggingSingleObserver())
}

/**
 * Success maps to 1 and any error to 0, so this step never fails the outer chain. Each value
 * emitted is logged with the magazine's privacy type, and flintTopicId is used only as the event's
 * target_id.
 */
private fun associateBoardWithMagazine(boardSection: TocSection, magazineSection: Section, flintTopicId: String) =
    FlipboardManager.instance.flapClient.getFlapService().updateBoardWithMagazines(boardSection.boardId, listOf(magazineSection.getRemoteId()), boardSection.version).map { 1 }.onErrorReturn { 0 }.doOnNext { success ->
        UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            set(UsageEvent.CommonEventData.magazine_id, magazineSection.getRemoteId())
            set(UsageEvent.CommonEventData.target_id, flintTopicId)
            set(UsageEvent.CommonEventData.section_id, boardSection.remoteid)
            set(UsageEvent.CommonEventData.success, success)
            submit()
        }
    }

private fun FlipboardActivity.showInviteAccepted(inviteId: String?, section: Section) {
    val user = FlipboardManager.instance.user
    // Clearing happens only once the user's state has loaded; the refresh always runs.
    if (user.isLoaded) {
        user.magazines.clear()
    }
    user.refreshMagazines()

    // Dropping the invite from the repository means a later lookup of this id finds nothing.
    InviteRepository.getInstance().remove(inviteId)
    SectionLoader.load(section, true, false)

    AlertDialogFragment().apply {
        setTitle(R.string.accept_invite_success_title)
        setMessage(R.string.accept_invite_success_subtitle)
        setPositiveButton(R.string.accept_invite_success_positive_button)
    }.show(supportFragmentManager, "invite_accepted_cta")
}

/**
 * The list is rewritten even when the id is absent. remove drops only the first matching entry.
 */
fun removeGroupPrompt(remoteId: String) {
    val magazineIds = loadPromptList()
    magazineIds.remove(remoteId)
    savePromptList(magazineIds)
}

/**
 * This is reached from a coroutine, so the dialog is posted to the UI thread. A null or empty
 * message falls back to the generic string.
 */
private fun FlipboardActivity.showInviteFailure(message: String?) {
    runOnUiThread {
        val failAlert = AlertDialogFragment().apply {
            setTitle(R.string.accept_invite_alert_title)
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

/**
 * The dialog text comes from the invite itself rather than from a server response.
 */
fun showInvalidInviteDialog(activity: FlipboardActivity, invalidInvite: Invite) {
    val failMessage = invalidInvite.getInviteFailureMessage()
    val failAlert = AlertDialogFragment().apply {
        setTitle(R.string.accept_invite_alert_title)
        setMessage(failMessage)
        setPositiveButton(R.string.ok_button)
    }
    failAlert.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * The invite title is put into the description, or an empty string when it is null. Continue
 * starts login with request code 10026 and no skip button, and onSuccess runs only when the result
 * reports success. Cancel just dismisses the dialog.
 */
private fun FlipboardActivity.showLoginRequiredDialog(invite: Invite, onSuccess: (() -> Unit)?) {
    val alert = ConfirmDialog.create(this,
            getString(R.string.accept_invite_logged_out_title),
            getString(R.string.accept_invite_logged_out_description, invite.title ?: ""))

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
    alert.setNegativeButton(R.string.cancel_button) {}
    alert.show()
}

fun confirmRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // A leading "auth/" is stripped and then added back, so both "auth/abc" and "abc" become
    // "auth/abc".
    val masterMagazineRemoteId =
        "auth/${section.getRemoteId().removePrefix("auth/")}"
    val magazine =
        FlipboardManager.instance.user.getMagazine(masterMagazineRemoteId) ?: return
    // Without a magazine target, no dialog is shown.
    magazine.magazineTarget ?: return

    val currentAuthorId = FlipboardManager.instance.user.uid
    // The dialog appears only when the current user is among the section's contributors.
    val contributor =  section.contributors?.firstOrNull { it.userid == currentAuthorId } ?: return
    val dialog = AlertDialogFragment().apply {
        setTitle(R.string.action_sheet_remove_self_from_contributors)
        setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.title))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
    }

    dialog.setListener(object : DialogListener() {
        override fun onPositive(dialog: DialogFragment) = section.removeContributor(contributor, object : SocialClient.Observer<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.user.refreshMagazines()
                // A still-visible magazine is reloaded; otherwise the screen closes, but only
                // while resumed and once the user's state has loaded.
                if (magazine.isMagazineVisible) {
                    SectionLoader.load(section, false, false)
                } else if (activity.isResumed) {
                    FlipboardManager.instance.runAfterSetup {
                        activity.finish()
                    }
                }
            }

            override fun onError(message: String) {
                // Failure feedback is shown only while the activity is resumed, so a backgrounded
                // screen stays silent.
                if (activity.isResumed) {
                    FeedbackToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
                }
            }
        })
    })
    dialog.show(activity, "remove_self_from_contributors")
}

/**
 * The prompt is one-shot. The id is removed and saved right after the snackbar is shown, before
 * any tap, so the same magazine is not prompted again even if the snackbar is ignored.
 */
fun maybeShowGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
    val magazineIds = loadPromptList()
    if (magazineIds.any{it == section.getRemoteId()}) {
        LayoutUtils.showSnackbar(activity.bottomSheetLayout, activity, R.string.group_magazine_prompt_message, R.string.view) {
            activity.showGroupMagazineFromPrompt(section)
        }
        magazineIds.remove(section.getRemoteId())
        savePromptList(magazineIds)
    }
}

private fun loadPromptList(): MutableList<String> {
    val promptListString = flipboardSettings.getString(GROUP_MAGAZINE_PROMPT_LIST_KEY, null)
    // A missing or blank stored value yields an empty mutable list, so callers can always add to
    // or remove from the result.
    return if (promptListString == null || promptListString.isBlank()) {
        mutableListOf()
    } else {
        JsonUtil.fromJson(promptListString, Array<String>::class.java)!!.toMutableList()
    }
}

private fun savePromptList(magazineIds: MutableList<String>) {
    val promptListString = JsonUtil.toJson(magazineIds)
    // The whole list is serialized and overwrites the previous value, and apply() queues the write
    // without blocking the caller.
    flipboardSettings.edit().putString(GROUP_MAGAZINE_PROMPT_LIST_KEY, promptListString).apply()
}

/**
 * Opens the matching smart magazine for the prompted section and records a magazine view.
 */
private fun FlipboardActivity.showGroupMagazineFromPrompt(section: Section) {
    MagazineActions.openMatchingSmartMagazine(this@showGroupMagazineFromPrompt, section)
    MagazineActions.logMagazineView(section)
}
