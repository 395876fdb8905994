/*
 * Draws an icon button tinted text_primary. Its click first runs onClick, then launches a
 * coroutine in scope that calls scrollState.y(0). invoke forwards to drawContent. The n_2.Z call
 * at the start and the n_2.Y call at the end are both guarded by n_2.O().
 */
package com.flipboard.flip

import h0.l_2
import h0.n_2

import ui.button.a_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import o.g_2

import u.e0_2

// Body of the search bar's AnimatedVisibility: an icon button that runs the
// callback and then scrolls the list back to its first item.
internal class SearchBarContent(
    private val onClick: () -> Unit,
    private val scope: CoroutineScope,
    private val scrollState: e0_2,
) : (g_2, l_2, Int) -> Unit {
    override fun invoke(p1: g_2, p2: l_2, p3: Int) = drawContent(p1, p2, p3)

    fun drawContent(animatedVisibilityScope: g_2, l: l_2, i: Int) {
        if (n_2.O()) {
            n_2.Z(
                -1970060124,
                i,
                -1,
                "com.flipboard.flip.SearchBar.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:205)",
            )
        }
        a_2.d(
            e0.b_2.a(c0.a_2.b_2.a),
            {
                // onClick returns before launch is called, so the y(0) call always comes after it.
                // The y(0) call runs inside a coroutine of scope rather than in the click itself.
                // Unlike AddCaptionButtonContent, this lambda is created anew on each draw.
                onClick()
                scope.launch {
                    scrollState.y(
                        0,
                    )
                }
            },
            null,
            null,
            false,
            null,
            p1.c_2.a(
                com.flipboard.ui.core.R.color.text_primary,
                l,
                0,
            ),
            l,
            0,
            60,
        )
        if (n_2.O()) {
            n_2.Y()
        }
    }
}
