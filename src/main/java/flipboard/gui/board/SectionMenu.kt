package flipboard.gui.board

import ads.reporting.BoardActions
import ads.reporting.MagazineActions
import com.flipboard.customFeed.CustomFeedNavigator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import toc.SectionActions
import util.StringFormatter

/**
 * Adds exactly one item: an edit entry when the section is editable, otherwise a personalize
 * entry.
 */
fun ActionSheet.showSectionActions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    if (section.isEditable()) {
        addItem(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            // onSelect runs first, before the follow-up screen opens.
            onSelect()
            BoardActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItemRes(R.string.magazine_menu_personalize) {
            onSelect()
            // Personalizing picks the section's sources in the custom feed screen.
            CustomFeedNavigator.openCustomFeedForSection(flipboardActivity, section, navFrom)
        }
    }
}

// Only offered when the current user is the author of the section's magazine.
fun ActionSheet.showOwnedSectionActions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    val magazine = FlipboardManager.instance.user.getMagazine(section.getRemoteId())
    // Adds nothing when no magazine has the section's id or another user authored it.
    if (magazine != null && FlipboardManager.instance.user.uid == magazine.ownerid) {
        addItem(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            MagazineActions.showMagazineSettings(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

/**
 * A section's menu on home (a page's title or a table-of-contents tile held down): a magazine's
 * owner settings, else the edit or personalize entry, then home and delete ([SectionActions]).
 */
fun showSectionMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    if (section.isMagazine) {
        sheet.showOwnedSectionActions(flipboardActivity, section, navMethod, navFrom) {}
    } else {
        sheet.showSectionActions(flipboardActivity, section, navMethod, navFrom) {}
    }
    SectionActions.showActions(sheet, flipboardActivity, section, navMethod, navFrom)
    sheet.show()
}
