/*
 * Supplies the body of an animated visibility block that shows the lose-changes prompt. It passes
 * whether the view model has a feed section as shouldShow, along with two actions that share the
 * flag: one only clears it, the other clears it and closes the activity.
 */
package com.flipboard.customFeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AnimatedVisibilityContent(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>
) :  @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun AnimatedVisibilityScope.invoke() {
        showContent()
    }

    @Composable
    private fun showContent() {
        val hasFeedSection = presenter.viewModel.hasFeedSection()
        // The dismiss action is kept across recompositions while the flag state stays the same
        val onDismiss = remember(flag) { DismissFlagAction(flag) }
        presenter.LoseChangesOnExit(
            shouldShow = hasFeedSection,
            onDismiss,
            DismissAndFinishAction(presenter,flag)
        )
    }
}
