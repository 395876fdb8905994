/*
 * Renders the single list item that holds every magazine. The outer part is a full-width surface
 * with rounded corners and the surface_tertiary colour. Inside it, a column node is built by hand
 * through a fixed sequence of l2 calls, then the optional new-magazine row and one row per
 * magazine are added. invoke forwards to drawItem, and the constructor fields supply what to draw.
 * changedFlags is shifted and masked into the flag argument of each child call. The inner lambda
 * gets its own l2 and i2, so it repeats the skip test with its own mask.
 */
package com.flipboard.flip

import androidx.compose.ui.platform.z0_2

import com.flipboard.data.models.Magazine

import h0.i_2
import h0.l_2
import h0.n_2
import h0.o2_2
import h0.s1_2

import k1.w_2

import m1.g_2

import s0.h_2

import t.g0_2
import t.k_2
import t.t0_2

import u.f_2

import y.g_2 as y_g_2

// Body of the magazine list's item: a rounded surface holding a column with the
// optional new-magazine row followed by one row per magazine.
internal class MagazineListItemContent(
    private val showNewMagazine: Boolean,
    private val onNewMagazineClick: () -> Unit,
    private val changedFlags: Int,
    private val magazines: List<Magazine>,
    private val selectedTitles: List<String>,
    private val onMagazineClick: (Magazine) -> Unit,
) : (f_2, l_2, Int) -> Unit {
    override fun invoke(p1: f_2, p2: l_2, p3: Int) = drawItem(p1, p2, p3)

    fun drawItem(item: f_2, l: l_2, i: Int) {
        // The body runs unless two things hold together: i masked with 81 equals 16, and l.j() is
        // true. In that case only l.J() runs, in the else branch at the end. Example: i = 16 with
        // l.j() true skips the body. i = 17 draws it, because 17 and 81 is 17.
        if (i and 81 != 16 || !l.j()) {
            if (n_2.O()) {
                n_2.Z(
                    -923249977,
                    i,
                    -1,
                    "com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:391)",
                )
            }
            val modifier =
                t0_2.z(
                    t0_2.n(h_2.k0, 0.0f, 1, null),
                    null,
                    false,
                    3,
                    null,
                )
            // The one value 12 is used twice, as the size argument to g0_2.j and as the corner
            // size passed to y_g_2.c. Editing it changes both.
            val spacing = 12.0f
            val modifier1 =
                g0_2.j(
                    modifier,
                    e2.h_2.p(spacing),
                    0.0f,
                    2,
                    null,
                )
            val elevation = e2.h_2.p(0)
            b0.h_2.a(
                modifier1,
                y_g_2.c(
                    e2.h_2.p(spacing),
                ),
                p1.c_2.a(com.flipboard.ui.core.R.color.surface_tertiary, l, 0),
                0L,
                null,
                elevation,
                o0.c_2.b(
                    l,
                    -1117716476,
                    true,
                ) { l2: l_2, i2: Int ->
                    if (i2 and 11 == 2 && l2.j()) {
                        // Reached when i2 masked with 11 equals 2 and l2.j() is true. In that case
                        // none of the column below is rebuilt.
                        l2.J()
                    } else {
                        if (n_2.O()) {
                            n_2.Z(
                                -1117716476,
                                i2,
                                -1,
                                "com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:400)",
                            )
                        }
                        val m =
                            t0_2.z(
                                t0_2.n(h_2.k0, 0.0f, 1, null),
                                null,
                                false,
                                3,
                                null,
                            )
                        // The five l2.z calls in this lambda are matched by the five l2.P calls
                        // near its end, with l2.t between them. Any new group added here needs the
                        // same pairing in the same nesting order.
                        l2.z(-483455358)
                        val measurePolicy =
                            t.h_2.a(
                                t.a_2.a.g(),
                                s0.b_2.a.k(),
                                l2,
                                0,
                            )
                        l2.z(-1323940314)
                        val density = l2.a(z0_2.d())
                        val layoutDirection = l2.a(z0_2.i())
                        val viewConfiguration = l2.a(z0_2.m())
                        val uiNode = g_2.g0
                        val nodeFactory = uiNode.a()
                        val materializer = w_2.a(m)
                        // i_2.c() is called only when l2.l() is not an h0.f_2. Construction of the
                        // node carries on either way.
                        if (!(l2.l() is h0.f_2)) {
                            i_2.c()
                        }
                        l2.F()
                        // l2.g() decides whether nodeFactory is passed to l2.m or l2.r() is called
                        // instead. Both paths sit between l2.F and l2.G.
                        if (l2.g()) {
                            l2.m(nodeFactory)
                        } else {
                            l2.r()
                        }
                        l2.G()
                        // Each value is paired with its own uiNode member: measurePolicy with d,
                        // density with b, layoutDirection with c, and viewConfiguration with f.
                        val updater = o2_2.a(l2)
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
                        l2.d()
                        materializer.r0(
                            s1_2.a(s1_2.b(l2)),
                            l2,
                            0,
                        )
                        l2.z(2058660585)
                        val columnScope = k_2.a
                        l2.z(-981242911)
                        // The new-magazine row is emitted first, so it always sits above the
                        // magazine rows. Its flags are changedFlags shifted right by 24, masked
                        // with 112, then ORed with 6. Example: 1 shl 28 gives 16 after the shift,
                        // 16 after the mask, and 22 in the end.
                        if (showNewMagazine) {
                            showNewMagazineItem(true, onNewMagazineClick, l2, changedFlags shr 24 and 112 or 6)
                        }
                        l2.P()
                        l2.z(-47624451)
                        // Selection is decided by title. Two magazines that share a title are both
                        // shown as selected when that title is in selectedTitles.
                        if (magazines.isNotEmpty()) {
                            for (magazine in magazines) {
                                // The flags are changedFlags shifted right by 15, masked with
                                // 7168, then ORed with 448. Example: 1 shl 25 gives 1024 after the
                                // shift, 1024 after the mask, and 1472 in the end.
                                showMagazineItem(
                                    selectedTitles.contains(magazine.title),
                                    magazine,
                                    true,
                                    onMagazineClick,
                                    l2,
                                    changedFlags shr 15 and 7168 or 448,
                                    0,
                                )
                            }
                        }
                        l2.P()
                        l2.P()
                        l2.t()
                        l2.P()
                        l2.P()
                        if (n_2.O()) {
                            n_2.Y()
                        }
                    }
                },
                l,
                1769478,
                24,
            )
            // This closes the n_2.Z call at the top, under the same n_2.O() test.
            if (n_2.O()) {
                n_2.Y()
            }
        } else {
            l.J()
        }
    }
}
