/*
 * Lays out one dropdown entry as a row. When the chosen option equals this entry's option, the row
 * starts with a check icon of size 24 tinted text_primary. Otherwise it starts with a spacer of
 * 24. A spacer of 12 and the title from menuOptionTitle follow in both cases. invoke forwards to
 * drawMenuItem. The row node is built by the same sequence of l calls that builds the column in
 * MagazineListItemContent, with a row measure policy in place of the column one.
 */
package com.flipboard.flip

import androidx.compose.ui.platform.z0_2

import b0.e2_2
import b0.o0_2

import h0.f_2
import h0.i_2
import h0.l_2
import h0.n_2
import h0.o2_2
import h0.s1_2

import k1.w_2

import m1.g_2

import s0.h_2

import t.p0_2
import t.r0_2
import t.s0_2
import t.t0_2
import t.w0_2

// Row content of one dropdown menu item: a check mark when the item's option is
// the selected one (an empty spacer otherwise), then the option's title.
internal class MagazineMenuItemContent(
    private val selected: MagazinePickerViewModel.MenuOption,
    private val option: MagazinePickerViewModel.MenuOption,
) : (r0_2, l_2, Int) -> Unit {
    override fun invoke(p1: r0_2, p2: l_2, p3: Int) = drawMenuItem(p1, p2, p3)

    fun drawMenuItem(dropdownMenuItemScope: r0_2, l: l_2, i: Int) {
        // Same skip test as the list item: the body is skipped only when i masked with 81 equals
        // 16 and l.j() is true.
        if (i and 81 != 16 || !l.j()) {
            if (n_2.O()) {
                n_2.Z(
                    -1829289856,
                    i,
                    -1,
                    "com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:358)",
                )
            }
            val verticalAlignment = s0.b_2.a.i()
            val selectedOption = selected
            val itemOption = option
            // Outside the branches, three l.z calls (this one and the two below) are matched by
            // the three l.P calls at the end, with l.t between them. Each branch of the selection
            // test opens and closes its own l.z and l.P pair under a different number.
            l.z(693286680)
            val modifier = h_2.k0
            // The row's measure policy comes from t.a_2.a.f() and the vertical alignment taken
            // above, passed with flag 48.
            val measurePolicy =
                p0_2.a(
                    t.a_2.a.f(),
                    verticalAlignment,
                    l,
                    48,
                )
            l.z(-1323940314)
            val density = l.a(z0_2.d())
            val layoutDirection = l.a(z0_2.i())
            val viewConfiguration = l.a(z0_2.m())
            val uiNode = g_2.g0
            val nodeFactory = uiNode.a()
            val materializer = w_2.a(modifier)
            if (!(l.l() is f_2)) {
                i_2.c()
            }
            l.F()
            if (l.g()) {
                l.m(nodeFactory)
            } else {
                l.r()
            }
            l.G()
            val updater = o2_2.a(l)
            o2_2.b(
                updater,
                measurePolicy,
                uiNode.d(),
            )
            o2_2.b(
                updater,
                density,
                uiNode.b(),
            )
            o2_2.b(
                updater,
                layoutDirection,
                uiNode.c(),
            )
            o2_2.b(
                updater,
                viewConfiguration,
                uiNode.f(),
            )
            l.d()
            materializer.r0(
                s1_2.a(s1_2.b(l)),
                l,
                0,
            )
            l.z(2058660585)
            val rowScope = s0_2.a
            // The comparison uses equals on MenuOption. So the check appears on any entry whose
            // option equals selected, whether or not it is the same instance.
            if (selectedOption == itemOption) {
                l.z(-1358882861)
                val iconModifier =
                    t0_2.t(
                        modifier,
                        e2.h_2.p(24),
                    )
                o0_2.a(
                    p1.f_2.d(
                        flipboard.core.R.drawable.ic_check,
                        l,
                        0,
                    ),
                    "",
                    iconModifier,
                    p1.c_2.a(com.flipboard.ui.core.R.color.text_primary, l, 0),
                    l,
                    440,
                    0,
                )
                l.P()
            } else {
                l.z(-1358882623)
                w0_2.a(
                    t0_2.x(
                        modifier,
                        e2.h_2.p(24),
                    ),
                    l,
                    6,
                )
                l.P()
            }
            // This 12 spacer follows the leading slot in both branches. The gap before the title
            // is therefore the same whether or not the check is shown.
            w0_2.a(
                t0_2.x(
                    modifier,
                    e2.h_2.p(12),
                ),
                l,
                6,
            )
            // The title is the only argument set here. The null and zero values, with 131070 as
            // the last flag, leave the other parameters to e2_2.b's own handling.
            e2_2.b(
                menuOptionTitle(itemOption, l, 0),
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
                l,
                0,
                0,
                131070,
            )
            l.P()
            l.t()
            l.P()
            l.P()
            // This closes the n_2.Z call at the top of the body, under the same n_2.O() test.
            if (n_2.O()) {
                n_2.Y()
            }
        } else {
            l.J()
        }
    }
}
