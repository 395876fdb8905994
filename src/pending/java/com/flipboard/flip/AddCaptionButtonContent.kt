/*
 * Draws the add-caption icon button as a function value of three arguments, so an instance can be
 * passed wherever a lambda of that shape is expected. invoke forwards to drawContent. That method
 * builds a modifier from the row scope and the value 36, picks the icon and the text_primary tint,
 * and hands them to a_2.d together with a click wrapper kept through l. The n_2.Z call at the
 * start and the n_2.Y call at the end are both guarded by n_2.O().
 */
package com.flipboard.flip

import h0.l_2
import h0.n_2

import ui.button.a_2

import o.g_2

import s0.h_2

import t.r0_2
import t.t0_2

// Body of the AddCaptionButton's AnimatedVisibility: a 36dp add icon button
// aligned within the surrounding row.
internal class AddCaptionButtonContent(
    private val rowScope: r0_2,
    private val onClick: () -> Unit,
    private val changedFlags: Int,
) : (g_2, l_2, Int) -> Unit {
    override fun invoke(p1: g_2, p2: l_2, p3: Int) = drawContent(p1, p2, p3)

    fun drawContent(animatedVisibilityScope: g_2, l: l_2, i: Int) {
        if (n_2.O()) {
            n_2.Z(
                -1328373776,
                i,
                -1,
                "com.flipboard.flip.AddCaptionButton.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:285)",
            )
        }
        val modifier =
            t0_2.t(
                rowScope.b(h_2.k0, s0.b_2.a.i()),
                e2.h_2.p(36),
            )
        val icon = e0.b_2.a(c0.a_2.b_2.a)
        val tint =
            p1.c_2.a(
                com.flipboard.ui.core.R.color.text_primary,
                l,
                0,
            )
        val click = onClick
        // Reuses the remembered click wrapper while the callback stays the same
        l.z(1157296644)
        val clickChanged = l.Q(click)
        var onIconClick = l.A()
        // A new wrapper is built and stored when l.Q reports the callback changed, or when l.A()
        // returns the l_2.a.a() marker because nothing is stored yet. Otherwise the stored wrapper
        // is passed on unchanged.
        if (clickChanged || onIconClick == l_2.a.a()) {
            onIconClick = { click() }
            l.s(onIconClick)
        }
        l.P()
        a_2.d(
            icon,
            onIconClick as () -> Unit,
            modifier,
            null,
            false,
            null,
            tint,
            l,
            0,
            56,
        )
        if (n_2.O()) n_2.Y()
    }
}
