/*
 * Draws the body text of an exit dialog, choosing between two messages by the hasSavedFeed flag
 * fixed at construction. The text is passed to e2_2.b only when the changed mask check passes;
 * otherwise composer.J() is called.
 */
package com.flipboard.customFeed

import b0.e2_2
import h0.l_2
import h0.n_2

internal class UnsavedChangesText(
    private val hasSavedFeed: Boolean,
) : (l_2, Int) -> Unit {
    override fun invoke(
        composer: l_2,
        changed: Int,
    ) {
        renderDialogText(composer, changed)
    }

    fun renderDialogText(composer: l_2, changed: Int) {
        // Uses the same 0xB and 2 rule as the other two-argument content: changed 0 renders, while
        // changed 2 leaves the choice to composer.j().
        if ((changed and 0xB) != 2 || !composer.j()) {
            if (n_2.O()) {
                n_2.Z(-11987253, changed, -1, "com.flipboard.customFeed.CustomFeedPresenter.ShowLoseChangesOnExitDialog.<anonymous> (CustomFeedPresenter.kt:1421)")
            }
            // true selects the unsaved-changes wording for a feed that already exists; false
            // selects the not-yet-created wording.
            e2_2.b(
                if (hasSavedFeed) {
                    "You have unsaved changes to your custom feed, do you want to save before you exit?"
                } else {
                    "Your new custom feed is not yet created, do you want to create it before you exit?"
                },
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070,
            )
            if (n_2.O()) {
                n_2.Y()
            }
        } else {
            composer.J()
        }
    }
}
