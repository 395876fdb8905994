/*
 * Holds fixed composable lambdas that draw one row of a custom-feed source list, picking the row
 * composable by kind of source. Each lambda reads the title, image URL, author, metrics text and
 * selection flag from its `FeedSource` or `FilteredFeedSource` and passes them, with the row's
 * `onClicked` callback, to `topicItem`, `rssFeedItem`, `feedRowItem`, `SourceProfileItem`,
 * `domainItem` or `filterProfileItem`. Each row lambda also repacks its own `changed` bits into
 * the bit slot where the callee expects the callback. `lambda-9` and `lambda-10` choose the row by
 * source type at runtime and can skip recomposition. `lambda-14` renders the `are_you_sure`
 * string.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import b0.e2_2
import flipboard.core.R

/**
 * Every entry is built once, when the object is first used, so callers pass the same lambda
 * instance on each recomposition instead of allocating a new one. Several entries are identical
 * apart from their key: 1, 5 and 11; 2 and 6; 3 and 7; 4, 8 and 13; 9 and 10.
 */
internal object CustomFeedPresenterSingletons {
    /**
     * The integer key identifies this lambda in the composition and is reused as its trace key
     * below. The lambda never checks `composer.skipping`, so it runs its whole body on every call.
     */
    val `lambda-1` = composableLambdaInstance(
        1768100747, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            // Tracing runs only while a trace is active. Each `traceEventStart` is paired with the
            // `traceEventEnd` after the row call, so the two checks must stay symmetric.
            traceEventStart(
                1768100747,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-1.<anonymous> (CustomFeedPresenter.kt:933)"
            )
        }
        // `changed and 14` keeps bits 1–3, the modifier's slot, unchanged. `changed shl 6 and
        // 57344` moves the callback's slot, bits 7–9, to bits 13–15, which is slot 4, where
        // `topicItem` takes `onClicked` as its fifth argument. The final 4 is bit 2 of the
        // defaults mask, matching the third argument.
        topicItem(
            modifier,
            source.getTitle(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 6 and 57344),
            4
        )
        // Closes the trace section opened above. It runs under the same check, so it never ends a
        // section that was not started.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Renders a source as an RSS-style row with image and metrics, under its own key.
     */
    val `lambda-2` = composableLambdaInstance(
        -2068593356, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                -2068593356,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-2.<anonymous> (CustomFeedPresenter.kt:946)"
            )
        }
        // The callback's bits 7–9 are shifted by 12 to bits 19–21, mask 3670016, which is slot 6,
        // the seventh argument `onClicked`. The mask 16 is bit 4, the position of the `false`
        // argument.
        rssFeedItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 12 and 3670016),
            16
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Renders a source as a full feed row that adds the author.
     */
    val `lambda-3` = composableLambdaInstance(
        386081759, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                386081759,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-3.<anonymous> (CustomFeedPresenter.kt:966)"
            )
        }
        // Shifting by 15 moves the callback's bits 7–9 to bits 22–24, mask 29360128, which is slot
        // 7, since `feedRowItem` has one more leading argument than `rssFeedItem`. The mask 32 is
        // bit 5, the `false` argument's index.
        feedRowItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getAuthor(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 15 and 29360128),
            32
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Renders a source as a profile row with the same arguments and bit layout as `lambda-2`.
     */
    val `lambda-4` = composableLambdaInstance(
        -751827598, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                -751827598,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-4.<anonymous> (CustomFeedPresenter.kt:987)"
            )
        }
        // Uses the same packing as the RSS row: slot 2 goes to slot 6 through shift 12 and mask
        // 3670016, and the defaults mask 16 is index 4.
        SourceProfileItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 12 and 3670016),
            16
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same body as `lambda-1` under a different key, so each use site keeps its own identity in
     * the composition.
     */
    val `lambda-5` = composableLambdaInstance(
        279383391, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                279383391,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-5.<anonymous> (CustomFeedPresenter.kt:1068)"
            )
        }
        // Same slot move as `lambda-1`: bits 7–9 shift by 6 into bits 13–15.
        topicItem(
            modifier,
            source.getTitle(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 6 and 57344),
            4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same body as `lambda-2` under a different key.
     */
    val `lambda-6` = composableLambdaInstance(
        320756566, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                320756566,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-6.<anonymous> (CustomFeedPresenter.kt:1085)"
            )
        }
        // Same packing as `lambda-2`, with the callback moved to slot 6 and defaults mask 16.
        rssFeedItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 12 and 3670016),
            16
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same body as `lambda-3` under a different key.
     */
    val `lambda-7` = composableLambdaInstance(
        318712203, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                318712203,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-7.<anonymous> (CustomFeedPresenter.kt:1109)"
            )
        }
        // Same packing as `lambda-3`, with the callback moved to slot 7 and defaults mask 32.
        feedRowItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getAuthor(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 15 and 29360128),
            32
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same body as `lambda-4` under a different key.
     */
    val `lambda-8` = composableLambdaInstance(
        794670552, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                794670552,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-8.<anonymous> (CustomFeedPresenter.kt:1133)"
            )
        }
        // Same packing as the other `SourceProfileItem` calls.
        SourceProfileItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 12 and 3670016),
            16
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Takes a `FilteredFeedSource` and picks the row by its source type. Unlike the plain row
     * lambdas, it compares its arguments with the previous composition so it can skip work.
     */
    val `lambda-9` = composableLambdaInstance(
        -184165320, false
    ) { modifier: Modifier, source: FilteredFeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        var dirty = changed
        // A zero slot means the caller did not say whether the modifier changed, so the composer
        // compares it: 4 sets the slot's "changed" bit and 2 sets its "same" bit.
        if (changed and 14 == 0) {
            dirty = (if (composer.changed(modifier)) 4 else 2) or changed
        }
        // Same check for `source` in bits 4–6: 32 means it changed and 16 means it is the same.
        // `composer.changed` compares it with the value stored in the last composition.
        if (changed and 112 == 0) {
            dirty = dirty or (if (composer.changed(source)) 32 else 16)
        }
        // `onClicked` is compared with `changedInstance`, by identity, and writes 256 or 128 into
        // bits 7–9. The test below uses 5851 to read bit 0 and two bits of each 3-bit slot from 1
        // to 12. It skips only when that equals 1170, which is 2 + 16 + 128 + 1024: every slot
        // reads "same" and no force bit is set. For example, unchanged modifier, source and
        // callback give 146, so skipping still needs the caller to have set 1024.
        if (changed and 896 == 0) {
            dirty = dirty or (if (composer.changedInstance(onClicked)) 256 else 128)
        }
        // Skip only when no parameter changed and the composer allows skipping
        if (dirty and 5851 != 1170 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -184165320,
                    dirty,
                    -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-9.<anonymous> (CustomFeedPresenter.kt:1231)"
                )
            }
            // A source type other than Topic, Domain or Profile renders nothing.
            when (source.getSourceType()) {
                SourceType.Topic -> {
                    // Each branch wraps its row in a replaceable group with its own key. When the
                    // source type of a row changes, the old branch's slots are replaced rather
                    // than reused by a different composable.
                    composer.startReplaceableGroup(-1229844427)
                    topicItem(
                        modifier,
                        source.getTitle(),
                        false,
                        source.isSelected(),
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 6 and 57344),
                        4
                    )
                    composer.endReplaceableGroup()
                }

                // Domain rows put the selection flag before the `false` argument. The defaults
                // mask is therefore 8, bit 3, and the callback still ends up in slot 4.
                SourceType.Domain -> {
                    composer.startReplaceableGroup(-1229844243)
                    domainItem(
                        modifier,
                        source.getTitle(),
                        source.isSelected(),
                        false,
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 6 and 57344),
                        8
                    )
                    composer.endReplaceableGroup()
                }

                // `filterProfileItem` takes an image URL, so the callback sits in slot 5. The
                // shift of 9 moves bits 7–9 to bits 16–18, mask 458752. The mask 8 marks index 3.
                SourceType.Profile -> {
                    composer.startReplaceableGroup(-1229844057)
                    filterProfileItem(
                        modifier,
                        source.getTitle(),
                        source.getImageUrl(),
                        false,
                        source.isSelected(),
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 9 and 458752),
                        8
                    )
                    composer.endReplaceableGroup()
                }

                else -> {
                    // The empty group keeps the group structure the same shape on every branch,
                    // even when nothing is drawn.
                    composer.startReplaceableGroup(-1229843848)
                    composer.endReplaceableGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With all arguments unchanged and skipping allowed, the composer jumps past this
            // lambda's stored content and keeps what was drawn before.
            composer.skipToGroupEnd()
        }
    } as (Modifier, FilteredFeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same logic as `lambda-9` with different lambda and group keys, so the two use sites stay
     * separate in the composition.
     */
    val `lambda-10` = composableLambdaInstance(
        1807534113, false
    ) { modifier: Modifier, source: FilteredFeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        var dirty = changed
        if (changed and 14 == 0) {
            dirty = (if (composer.changed(modifier)) 4 else 2) or changed
        }
        if (changed and 112 == 0) {
            dirty = dirty or (if (composer.changed(source)) 32 else 16)
        }
        if (changed and 896 == 0) {
            dirty = dirty or (if (composer.changedInstance(onClicked)) 256 else 128)
        }
        // Skip only when no parameter changed and the composer allows skipping
        if (dirty and 5851 != 1170 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1807534113,
                    dirty,
                    -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-10.<anonymous> (CustomFeedPresenter.kt:1251)"
                )
            }
            // The dispatch and bit packing match `lambda-9` exactly. Only the group keys differ.
            when (source.getSourceType()) {
                SourceType.Topic -> {
                    composer.startReplaceableGroup(-46304129)
                    topicItem(
                        modifier,
                        source.getTitle(),
                        false,
                        source.isSelected(),
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 6 and 57344),
                        4
                    )
                    composer.endReplaceableGroup()
                }

                SourceType.Domain -> {
                    composer.startReplaceableGroup(-46303945)
                    domainItem(
                        modifier,
                        source.getTitle(),
                        source.isSelected(),
                        false,
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 6 and 57344),
                        8
                    )
                    composer.endReplaceableGroup()
                }

                SourceType.Profile -> {
                    composer.startReplaceableGroup(-46303759)
                    filterProfileItem(
                        modifier,
                        source.getTitle(),
                        source.getImageUrl(),
                        false,
                        source.isSelected(),
                        onClicked,
                        composer,
                        dirty and 14 or (dirty shl 9 and 458752),
                        8
                    )
                    composer.endReplaceableGroup()
                }

                else -> {
                    composer.startReplaceableGroup(-46303550)
                    composer.endReplaceableGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (Modifier, FilteredFeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same topic row as `lambda-1` under its own key.
     */
    val `lambda-11` = composableLambdaInstance(
        -1636210238, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                -1636210238,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-11.<anonymous> (CustomFeedPresenter.kt:1342)"
            )
        }
        topicItem(
            modifier,
            source.getTitle(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 6 and 57344),
            4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Renders a plain `FeedSource` as a domain row and passes no image or metrics.
     */
    val `lambda-12` = composableLambdaInstance(
        -896755783, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                -896755783,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-12.<anonymous> (CustomFeedPresenter.kt:1357)"
            )
        }
        // The defaults mask 8 marks index 3, the `false` after the selection flag. The callback
        // moves from slot 2 to slot 4 through shift 6 and mask 57344.
        domainItem(
            modifier,
            source.getTitle(),
            source.isSelected(),
            false,
            onClicked,
            composer,
            changed and 14 or (changed shl 6 and 57344),
            8
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Same profile row as `lambda-4` under its own key.
     */
    val `lambda-13` = composableLambdaInstance(
        541297082, false
    ) { modifier: Modifier, source: FeedSource, onClicked: (Boolean) -> Unit, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
            traceEventStart(
                541297082,
                changed,
                -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-13.<anonymous> (CustomFeedPresenter.kt:1372)"
            )
        }
        // Same packing as the other `SourceProfileItem` calls: shift 12 and mask 3670016 for the
        // callback, 16 for the defaults mask.
        SourceProfileItem(
            modifier,
            source.getTitle(),
            source.getImageUrl(),
            source.getMetricsDisplay(),
            false,
            source.isSelected(),
            onClicked,
            composer,
            changed and 14 or (changed shl 12 and 3670016),
            16
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } as (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit

    /**
     * Takes no row arguments, only the composer and its change bits.
     */
    val `lambda-14` = composableLambdaInstance(
        332928492, false
    ) { composer: Composer, changed: Int ->
        if (changed and 11 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    332928492,
                    changed,
                    -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedPresenterKt.lambda-14.<anonymous> (CustomFeedPresenter.kt:1418)"
                )
            }
            // Looks up the `are_you_sure` string with the current composer and passes it as the
            // first argument to `e2_2.b`. The remaining arguments are zero, null or false,
            // followed by the composer, two zero flag words and 131070.
            e2_2.b(
                stringResource(
                    R.string.are_you_sure,
                    composer,
                    0
                ), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed text without looking up the string resource
            // again.
            composer.skipToGroupEnd()
        }
    } as (Composer, Int) -> Unit
}
