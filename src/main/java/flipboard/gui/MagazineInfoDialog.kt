/*
 * Shows a magazine's details in a Compose dialog fragment. The section id comes from the fragment
 * arguments and is resolved lazily into a Section, and onCreate hands that Section to
 * MagazineInfoViewModel. The content lambda collects the view model's state and lays it out as a
 * top bar, a header and a lazy list of description, owner actions, notifications and contributors.
 * Taps call view model methods with the same Section. Two confirmation dialogs appear and hide
 * through visibility flags on the view model. contributorToRemove carries the chosen contributor
 * from its row to the remove dialog, and an activity-result launcher calls leaveMagazine when the
 * launched screen returns RESULT_OK.
 */
package flipboard.gui

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.findAuthorLink
import dialogs.ConfirmationDialog
import features.FeatureToggles
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Holds no UI state of its own beyond one toggle; everything shown is read from the view model, so
 * a rotation rebuilds the same screen from the arguments.
 */
class MagazineInfoDialog : ComposeDialogFragment() {
    /** The magazine named by the "extra_section_id" argument, so the dialog is made again with its screen. */
    private val section: Section by lazy { FlipboardManager.instance.user.getSectionById(requireArguments().getString("extra_section_id")!!, "magazine", null, null, null, false) }

    /**
     * Runs on every recomposition, so each collectAsState below subscribes to its flow and any new
     * value redraws the whole column.
     */
    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val title = viewModel.title.collectAsState().value
            val subtitle = viewModel.subtitle.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val actionState = viewModel.actionState.collectAsState().value
            val contributorAction = viewModel.contributorAction.collectAsState().value
            val owner = viewModel.owner.collectAsState().value
            val isFollowing = viewModel.isFollowing.collectAsState().value
            val selectedCommentary = viewModel.selectedCommentary.collectAsState().value
            // Delegated with `by`, so this reads a Compose State from the view model rather than a
            // collected flow, and reading it still subscribes this scope.
            val notificationsEnabled by viewModel.notificationsEnabled
            // Kept only by remember, not in the view model, so it starts false whenever this
            // content enters composition. It is flipped by the contributor header's last lambda
            // and passed to every contributor row.
            var towerNotificationsEnabled by remember { mutableStateOf(false) }
            TopBar(
                action = actionState,
                onBack = {
                    dialog?.onBackPressed()
                },
                onMore = {
                    when (actionState) {
                        MagazineInfoViewModel.MagazineActionState.Follow -> {
                            viewModel.follow(section)
                        }

                        MagazineInfoViewModel.MagazineActionState.Unfollow -> {
                            viewModel.unfollow(section)
                        }

                        else -> {

                        }
                    }
                }
            )
            // isYou is true only for the Owner state, so a contributor who is not the owner is not
            // marked as the current user.
            InfoHeader(
                header = title,
                author = owner,
                isYou = actionState == MagazineInfoViewModel.MagazineActionState.Owner,
                magazineContributors = contributors,
                commentary = selectedCommentary,
                image = subtitle
            )
            // weight(1f) gives the list all height left below the header, so it scrolls inside the
            // dialog instead of pushing the header off.
            Column(
                modifier = Modifier
                    .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f, fill = true)
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // An empty description adds no item at all, so the list then starts with the
                    // owner actions or the contributor header.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            InfoDescription(description = description)
                        }
                    }
                    // Edit and share are offered only when the view model reports the Owner state.
                    if (actionState == MagazineInfoViewModel.MagazineActionState.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions(
                                {
                                    // activityLauncher is passed in so that the result of the
                                    // screen opened by editMagazine reaches leaveMagazine through
                                    // the launcher's callback.
                                    activity?.let {
                                        viewModel.editMagazine(it as FlipboardActivity, section, activityLauncher)
                                    }
                                },
                                {
                                    activity?.let {
                                        viewModel.shareMagazine(it as FlipboardActivity, section)
                                    }
                                }
                            )
                        }
                    }
                    // The toggle is checked on each recomposition, so the notifications row
                    // appears or disappears with the flag's current value.
                    if (FeatureToggles.isNotificationSectionEnabled()) {
                        item(key = "notificationSection") {
                            NotificationsSection(notificationsEnabled, onToggle = { viewModel.setNotificationsEnabled(it) })
                        }
                    }
                    item(key = "contributorHeader") {
                        ContributorHeader(
                            actionState,
                            contributorAction,
                            contributors.isNotEmpty(),
                            towerNotificationsEnabled,
                            {
                                // Leave does not leave here; it only shows the confirmation, and
                                // the real call is confirmLeaveMagazine from that dialog.
                                when (contributorAction) {
                                    MagazineInfoViewModel.ContributorAction.Verify -> {
                                        viewModel.verify(activity as FlipboardActivity, section)
                                    }

                                    MagazineInfoViewModel.ContributorAction.InviteOthers -> {
                                        viewModel.inviteOthers(activity as FlipboardActivity, section)
                                    }

                                    MagazineInfoViewModel.ContributorAction.Leave -> {
                                        viewModel.setConfirmLeaveVisible(true)
                                    }

                                    else -> {

                                    }
                                }
                            }
                        ) {
                            // Flips the local flag, which recomposes every contributor row with
                            // the new value.
                            towerNotificationsEnabled = !towerNotificationsEnabled
                        }
                    }
                    if (owner != null) {
                        item(key = "ownerItem") {
                            // The owner row fills the positions that contributor rows fill with
                            // first-row and last-row tests: it always takes the first-row
                            // position, and it takes the last-row position only when there are no
                            // contributors. Its last lambda does nothing, so the owner has no
                            // remove action.
                            ContributorItem(
                                owner.authorDisplayName ?: "",
                                null,
                                owner.authorImage?.largestUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                {
                                    // A missing profile link becomes null, which openSectionLink
                                    // ignores.
                                    openSectionLink(section.meta.profileSectionLink?.toValidSectionLink())
                                },
                                {}
                            )
                        }
                    }
                    // For example, with no owner and three contributors, only index 0 gets the
                    // first-row flag and only index 2 gets the last-row flag. With an owner
                    // present, no contributor gets the first-row flag.
                    itemsIndexed(contributors, key = { _, item -> item.id ?: "" }) { index, commentary ->
                        ContributorItem(
                            commentary.authorDisplayName ?: "",
                            commentary.text,
                            commentary.authorImage?.largestUrl,
                            towerNotificationsEnabled,
                            index == 0 && owner == null,
                            index == contributors.size - 1,
                            false,
                            {
                                openSectionLink(commentary.sectionLinks?.findAuthorLink())
                            },
                            {
                                // The contributor is stored before the dialog is shown, because
                                // the dialog's message and its confirm action both read
                                // contributorToRemove.
                                viewModel.contributorToRemove.value = commentary
                                viewModel.setConfirmRemoveContributorVisible(true)
                            }
                        )
                    }
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // Both dialogs are composed on every pass; each draws only while its view model flag
            // is true.
            displayConfirmRemoveContributorDialog()
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    /**
     * The view model is scoped to this fragment, so its state survives configuration changes
     * together with the fragment.
     */
    private val viewModel: MagazineInfoViewModel by viewModels()

    @Composable
    private fun displayConfirmLeaveMagazineDialog(name: String) {
        // confirmLeaveVisible is set true by the contributor header's Leave action and set false
        // by dismissal.
        AnimatedVisibility(visible = viewModel.confirmLeaveVisible) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setConfirmLeaveVisible(false) },
                confirmText = stringResource(flipboard.core.R.string.community_group_confirm_leave),
                onConfirmClick = { viewModel.confirmLeaveMagazine(section) },
                dismissText = stringResource(flipboard.core.R.string.cancel_button),
                title = {
                    Text(text = stringResource(flipboard.core.R.string.community_group_confirm_leave))
                },
                text = {
                    Text(text = stringResource(flipboard.core.R.string.community_group_leave_dialog_message, name))
                }
            )
        }
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        AnimatedVisibility(visible = viewModel.confirmRemoveContributorVisible) {
            // Confirm passes whatever contributorToRemove holds at that moment. Cancel clears it
            // and hides the dialog, while onDismissRequest only hides it and leaves the stored
            // contributor in place.
            ConfirmationDialog(
                onDismissRequest = { viewModel.setConfirmRemoveContributorVisible(false) },
                confirmText = stringResource(flipboard.core.R.string.remove_button),
                onConfirmClick = { viewModel.removeContributor(section, viewModel.contributorToRemove.value) },
                dismissText = stringResource(flipboard.core.R.string.cancel_button),
                onDismissClick = {
                    viewModel.contributorToRemove.value = null
                    viewModel.setConfirmRemoveContributorVisible(false)
                },
                title = {
                    Text(text = stringResource(flipboard.core.R.string.remove_button))
                },
                text = {
                    Text(
                        text = stringResource(
                            flipboard.core.R.string.magazine_info_remove_contributor_confirmation_message,
                            viewModel.contributorToRemove.value?.authorDisplayName ?: ""
                        )
                    )
                }
            )
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any result other than RESULT_OK, including cancellation, leaves the magazine
            // membership unchanged.
            if (it.resultCode == Activity.RESULT_OK) {
                viewModel.leaveMagazine()
            }
        }


    private fun openSectionLink(link: ValidSectionLink?) {
        // A fragment detached from its context drops the tap instead of opening anything.
        val context = context ?: return
        link?.let {
            // "magazine_view" is passed with every link opened from this dialog, both from the
            // owner row and from contributor rows.
            viewModel.sectionLinkHandler.openSectionLink(context, it, "magazine_view")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the first read of the lazy section, so the arguments must already hold
        // "extra_section_id", as createFragment sets it.
        viewModel.init(section)
    }

    companion object {

        /** Creates the dialog for the given section; the section's id is held in arguments. */
        fun createFragment(section: Section) = MagazineInfoDialog().apply { arguments = bundleOf("extra_section_id" to section.getRemoteId()) }
    }
}
