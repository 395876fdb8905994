/*
 * Fills an action sheet with entries for one section. One entry removes the section from home
 * behind a confirmation dialog, or adds it at once. Another deletes it when it is a board or a
 * magazine the current user owns. Every entry first runs onSelect, then starts the home change
 * through SectionRepository and MagazineActions, or the delete through BoardActions or
 * MagazineActions. The placeholder colors kept here also tint the tiles drawn by TocSectionGrid.
 */
package toc

import ads.reporting.BoardActions
import ads.reporting.MagazineActions
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.io.SectionRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionActions {
    /**
     * Holds four color resources, which tiles pick by their position modulo this count.
     */
    private val PLACEHOLDER_COLORS = intArrayOf(
        R.color.toc_tile_placeholder_1,
        R.color.toc_tile_placeholder_2,
        R.color.toc_tile_placeholder_3,
        R.color.toc_tile_placeholder_4,
    )

    val placeholderColors: IntArray
        get() = PLACEHOLDER_COLORS

    @JvmField
    val PLACEHOLDER_COUNT = 8

    fun showActions(
        presenter: ActionSheet,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showDelete: Boolean = true,
        showRemove: Boolean = true,
        onSelect: () -> Unit = {}
    ) {

        // A section gets at most one home entry: remove when it is already in home and showRemove
        // is set, otherwise add unless the section is home-locked. showRemove never brings back
        // the add entry.
        if (SectionRepository.isInHome(section)) {
            if (showRemove) {
                presenter.addItem(
                    flipboardActivity.getString(R.string.action_sheet_remove_from_home)
                ) {
                    onSelect()
                    // Removal asks for confirmation first, and only the positive button starts
                    // removeFromHome; adding, below, runs at once with no dialog.
                    val itemNavigationOptions = AlertDialogFragment().apply {
                        setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                        setPositiveButton(R.string.remove_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(object : DialogListener() {
                            override fun onPositive(dialog: DialogFragment) {
                                val observable = SectionRepository.removeFromHome(section, navFrom)
                                // The repository call's observable goes to
                                // submitFavoriteWithRetry, tagged with the remove_from_home event
                                // type together with the navigation data.
                                MagazineActions.submitFavoriteWithRetry(
                                    observable, flipboardActivity, navFrom, section,
                                    UsageEvent.EventDataType.remove_from_home, navMethod,
                                    navFrom
                                )
                            }
                        })
                    }
                    itemNavigationOptions.show(
                        flipboardActivity,
                        "remove_from_home"
                    )
                }
            }
        } else if (!section.isHomeLocked) {
            // The add entry runs onSelect first, then passes the addToHome observable on with the
            // add_to_home event type, mirroring the removal path.
            presenter.addItemRes(R.string.action_sheet_add_to_home) {
                onSelect()
                val observable = SectionRepository.addToHome(section, navFrom)
                MagazineActions.submitFavoriteWithRetry(
                    observable, flipboardActivity, navFrom, section,
                    UsageEvent.EventDataType.add_to_home, navMethod,
                    navFrom
                )
            }
        }

        if (showDelete) {
            // Boards always get the delete entry. Other sections need the current user to own the
            // magazine with this remote id. If getMagazine finds no such magazine, the safe call
            // yields null, and that null is compared with uid.
            val showOption =
                section.isBoard ||
                        FlipboardManager.instance.user.let { it.getMagazine(section.getRemoteId())?.ownerid == it.uid }

            if (showOption) {
                presenter.addItem(flipboardActivity.getString(R.string.action_sheet_delete_section)) {
                    onSelect()
                    // Boards and magazines use separate delete flows, and the board dialog also
                    // takes the board id, else remoteId.
                    if (section.isBoard) {
                        BoardActions.showDeleteBoardDialog(
                            section, flipboardActivity, section.getBoardId() ?: section.getRemoteId(),
                            navMethod, navFrom
                        )
                    } else {
                        MagazineActions.confirmDeleteMagazine(
                            flipboardActivity, section, navMethod, navFrom
                        )
                    }
                }
            }
        }
    }
}
