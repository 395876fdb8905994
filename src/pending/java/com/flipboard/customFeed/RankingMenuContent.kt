/*
 * Builds one clickable menu row for each RankingKey in rankings. Each row shows the presenter's
 * title and description for that key, stacked in a column. Clicking a row first sets the shared
 * flag to false, then calls onSelected with that row's key. Each row's click lambda is cached in
 * the composer and rebuilt only when the flag holder, the callback or the key changes.
 */
package com.flipboard.customFeed

import androidx.compose.ui.platform.i4_2
import androidx.compose.ui.platform.z0_2
import b0.e2_2
import filter.RankingKey
import h0.l_2
import h0.n_2
import h0.o2_2
import h0.s1_2
import h0.w0_2
import k1.h0_2
import s1.m0_2
import t.g0_2
import t.r0_2
import t.t0_2
import theme.AppTypography

/**
 * flag is the holder shared with the enclosing menu. presenter supplies the title and description
 * text for each key, and onSelected receives the chosen key.
 */
internal class RankingMenuContent(
    private val rankings: List<RankingKey>,
    private val flag: w0_2<Boolean>,
    private val onSelected: (RankingKey) -> Unit,
    private val visibleCount: Int,
    private val presenter: CustomFeedPresenter,
) : (t.j_2, l_2, Int) -> Unit {
    override fun invoke(scope: t.j_2, composer: l_2, changed: Int) {
        renderMenuItems(scope, composer, changed)
    }

    fun renderMenuItems(exposedDropdownMenuScope: t.j_2, composer: l_2, changed: Int) {
        // Renders when changed masked with 0x51 is not 16, or when composer.j() is false. For
        // example, changed 17 gives 17 and renders, while changed 16 gives 16, so composer.j()
        // decides.
        if ((changed and 0x51) != 16 || !composer.j()) {
            if (n_2.O()) {
                n_2.Z(-74912317, changed, -1, "com.flipboard.customFeed.CustomFeedPresenter.LandingPageRankingOption.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:865)")
            }
            // The holder is copied to outsideFlag because the name flag is reused for the row
            // modifier inside the loop. The click lambda also captures these locals rather than
            // the instance.
            val outsideFlag = flag
            val onSelected = this.onSelected
            val presenter = this.presenter
            rankings.forEach { rankingKey ->
                val modifier = s0.h_2.k0
                // The same 8f value is passed twice to g0_2.i, and the result then goes through
                // t0_2.n. The final value, named flag, is the modifier for the row.
                val innerPadding = e2.h_2.p(8f)
                val contentPadding = g0_2.i(modifier, innerPadding, innerPadding)
                val flag = t0_2.n(contentPadding, 0.0f, 1, null)
                composer.z(1618982084)
                // A cached lambda is reused only if outsideFlag, onSelected and rankingKey all
                // compare unchanged and the stored value is not the l_2.a.a() sentinel. A change
                // in any one of them rebuilds and stores a new lambda.
                val invalid = composer.Q(outsideFlag)
                val invalid2 = composer.Q(onSelected)
                val invalid3 = composer.Q(rankingKey)
                var onClick = composer.A()
                if (invalid or invalid2 or invalid3 || onClick === l_2.a.a()) {
                    // The flag is cleared before onSelected runs, so the selection callback always
                    // sees the flag already false.
                    onClick = {
                        outsideFlag.value = false
                        onSelected(rankingKey)
                    }
                    composer.s(onClick)
                }
                composer.P()
                val content = o0.c_2.b(composer, -892919147, true) { _: r0_2, itemComposer: l_2, itemChanged: Int ->
                    if ((itemChanged and 0x51) == 16 && itemComposer.j()) {
                        itemComposer.J()
                    } else {
                        if (n_2.O()) {
                            n_2.Z(-892919147, itemChanged, -1, "com.flipboard.customFeed.CustomFeedPresenter.LandingPageRankingOption.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:875)")
                        }
                        // Column holding the option's title and description
                        itemComposer.z(-483455358)
                        val columnModifier = s0.h_2.k0
                        // The measure policy, density, layout direction and view configuration are
                        // written into the node through o2_2.b. Each value goes through its own
                        // nodeCompanion setter.
                        val measurePolicy: h0_2 = t.h_2.a(t.a_2.a.g(), s0.b_2.a.k(), itemComposer, 0)
                        itemComposer.z(-1323940314)
                        val density: e2.e_2 = itemComposer.a(z0_2.d())
                        val layoutDirection: e2.r_2 = itemComposer.a(z0_2.i())
                        val viewConfiguration: i4_2 = itemComposer.a(z0_2.m())
                        val nodeCompanion = m1.g_2.g0
                        val nodeConstructor = nodeCompanion.a()
                        val materializer = k1.w_2.a(columnModifier)
                        // Calls h0.i_2.c() when itemComposer.l() is not an h0.f_2; this check runs
                        // before any node is created or reused.
                        if (itemComposer.l() !is h0.f_2<*>) {
                            h0.i_2.c()
                        }
                        itemComposer.F()
                        // When g() is true, a new node is built with nodeConstructor; otherwise
                        // r() is called instead.
                        if (itemComposer.g()) {
                            itemComposer.m(nodeConstructor)
                        } else {
                            itemComposer.r()
                        }
                        itemComposer.G()
                        val updater = o2_2.a(itemComposer)
                        o2_2.b(updater, measurePolicy, nodeCompanion.d())
                        o2_2.b(updater, density, nodeCompanion.b())
                        o2_2.b(updater, layoutDirection, nodeCompanion.c())
                        o2_2.b(updater, viewConfiguration, nodeCompanion.f())
                        itemComposer.d()
                        materializer(s1_2.a(s1_2.b(itemComposer)), itemComposer, 0)
                        itemComposer.z(2058660585)
                        val columnScope = t.k_2.a
                        val titleModifier = t0_2.n(columnModifier, 0.0f, 1, null)
                        // Title and description use the same text_primary color resource. Only the
                        // title gets the extra t0_2.n modifier, and the two rows differ in style,
                        // titleStyle against subtitleStyle.
                        val titleColor = p1.c_2.a(com.flipboard.ui.core.R.color.text_primary, itemComposer, 0)
                        val textStyles = AppTypography.Styles
                        val titleStyle: m0_2 = textStyles.titleStyle()
                        e2_2.b(
                            presenter.rankingTitle(rankingKey),
                            titleModifier,
                            titleColor,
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
                            titleStyle,
                            itemComposer,
                            48,
                            0,
                            65528,
                        )
                        val descriptionColor = p1.c_2.a(com.flipboard.ui.core.R.color.text_primary, itemComposer, 0)
                        val descriptionStyle: m0_2 = textStyles.subtitleStyle()
                        e2_2.b(
                            presenter.rankingDescription(rankingKey),
                            columnModifier,
                            descriptionColor,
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
                            descriptionStyle,
                            itemComposer,
                            48,
                            0,
                            65528,
                        )
                        // These four calls close, in reverse order, what was opened above: the
                        // z(2058660585) group, the node begun with F, and the z(-1323940314) and
                        // z(-483455358) groups.
                        itemComposer.P()
                        itemComposer.t()
                        itemComposer.P()
                        itemComposer.P()
                        if (n_2.O()) {
                            n_2.Y()
                        }
                    }
                }

                // The cast is needed because the cached value comes back from composer.A()
                // untyped. The row receives that click lambda, the padded modifier, false and the
                // column content.
                @Suppress("UNCHECKED_CAST")
                b0.c_2.b(
                    onClick as () -> Unit,
                    flag,
                    false,
                    null,
                    null,
                    content,
                    composer,
                    196608,
                    28,
                )
            }
            if (n_2.O()) {
                n_2.Y()
            }
        } else {
            // Reached when the mask check sends control away from rendering the rows.
            composer.J()
        }
    }
}
