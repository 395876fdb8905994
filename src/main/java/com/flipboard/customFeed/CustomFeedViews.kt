/*
 * Adds a section to a lazy list: a sticky header row with a title and an optional show-more
 * toggle, followed by one item that holds the sources. Each of the two extensions trims the list
 * to a count picked by the expanded flag and lays the sources out either as a wrapping flow or as
 * two equal columns. The caller draws each source through itemContent and gets clicks back through
 * onClicked, along with the Boolean the item passed to its own click callback. The code only reads
 * expanded; changing it is left to whoever owns onShowMore.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import kotlin.random.Random
import ui.theme.FLTextStyles

/**
 * Lays sources out as a wrapping flow. take never pads the list, so with 20 sources the section
 * shows 15 when collapsed and all 20 when expanded; a negative count makes take throw
 * IllegalArgumentException.
 */
@OptIn(ExperimentalLayoutApi::class)
@ExperimentalFoundationApi
fun LazyListScope.sourceFlowGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    expanded: Boolean,
    shownSourceCount: Int = 15,
    expandedShownSourceCount: Int = 30,
    onShowMore: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    itemContent: @Composable (modifier: Modifier, feedSource: FeedSource, onClick: (Boolean) -> Unit) -> Unit,
    onClicked: (feedSource: FeedSource, selectedSourceFound: Boolean) -> Unit

) {
    // The header stays pinned while this section scrolls, and its opaque background hides the rows
    // that pass beneath it. The whole row is clickable only when onShowMore is non-null, so
    // tapping the title also calls the callback.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onShowMore != null) { onShowMore?.invoke() }
                .background(colorResource(id = R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f lets the title take all the free width, which pushes the button to the end
            // of the row.
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f, fill = true)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                style = FLTextStyles.Title.small,
                color = colorResource(id = R.color.text_primary)
            )
            // When there is a callback, the toggle is drawn with an 8dp gap after it; when there
            // is none, a 32dp spacer pads the end of the row instead.
            onShowMore?.let {
                ShowMoreExpandableButton(expanded, it)
                Spacer(Modifier.width(8.dp))
            } ?: Spacer(Modifier.width(32.dp))
        }

    }

    val itemShownSources = feedSources.take(
        n = when (expanded) {
            true -> expandedShownSourceCount
            false -> shownSourceCount
        }
    )

    // A non-empty list is keyed by the hash of the shown sublist, so expanding from 15 to 30
    // sources yields a new list and, normally, a new key.
    item(
        // an empty list gets a fresh random key each time
        key = when {
            itemShownSources.isEmpty() -> "sources-${Random.nextInt()}"
            else -> itemShownSources.hashCode()
        }
    ) {
        if (itemShownSources.isNotEmpty()) {
            // Items wrap onto a new line when the width runs out. The 4dp horizontal padding only
            // takes effect if itemContent applies the modifier it is given.
            FlowRow(
                modifier = Modifier
                    .padding(16.dp),
                content = {
                    itemShownSources.forEach { feedSource ->
                        itemContent(
                            Modifier
                                .padding(
                                    horizontal = 4.dp
                                ),
                            feedSource
                        ) {
                            // The Boolean that the item passes to its click callback is forwarded
                            // unchanged as selectedSourceFound.
                            onClicked(feedSource, it)
                        }
                    }
                },
            )
        } else {
            // When the message is null or empty, the item draws nothing, so the section is just
            // its header.
            if (!emptyStateDisplayMessage.isNullOrEmpty()) {
                Text(
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    text = emptyStateDisplayMessage,
                    style = FLTextStyles.Body.regular,
                    color = colorResource(id = R.color.text_primary),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Uses the same header, trimming and keying as sourceFlowGrid, but places the sources in rows of
 * two equal halves instead of a flow.
 */
@ExperimentalFoundationApi
fun LazyListScope.sourceFlowTwoColumnGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    expanded: Boolean,
    shownSourceCount: Int = 15,
    expandedShownSourceCount: Int = 30,
    onShowMore: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    itemContent: @Composable (modifier: Modifier, feedSource: FeedSource, onClick: (Boolean) -> Unit) -> Unit,
    onClicked: (feedSource: FeedSource, selectedSourceFound: Boolean) -> Unit

) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onShowMore != null) { onShowMore?.invoke() }
                .background(colorResource(id = R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f, fill = true)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                style = FLTextStyles.Title.small,
                color = colorResource(id = R.color.text_primary)
            )
            onShowMore?.let {
                ShowMoreExpandableButton(expanded, it)
                Spacer(Modifier.width(8.dp))
            } ?: Spacer(Modifier.width(32.dp))
        }

    }

    val itemShownSources = feedSources.take(
        n = when (expanded) {
            true -> expandedShownSourceCount
            false -> shownSourceCount
        }
    )

    item(
        // an empty list gets a fresh random key each time
        key = when {
            itemShownSources.isEmpty() -> "sources-${Random.nextInt()}"
            else -> itemShownSources.hashCode()
        }
    ) {
        if (itemShownSources.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // chunked(2) pairs the sources in order, so five sources give [a,b], [c,d] and
                // [e], and only the last row can hold a single source.
                itemShownSources
                    .chunked(2)
                    .forEach { feedSources ->

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // chunked never yields an empty chunk, so first() always has an
                            // element; the lambda parameter shadows the function's own
                            // feedSources.
                            val feedSourceFirst = feedSources.first()

                            // Weight 1f on each cell splits the row width evenly between the two
                            // sources.
                            itemContent(
                                Modifier
                                    .weight(1f)
                                    .padding(4.dp),
                                feedSourceFirst
                            ) {
                                onClicked(feedSourceFirst, it)
                            }

                            // A chunk holds either one or two sources, so last() here is the
                            // second source.
                            if (feedSources.size == 2) {
                                val feedSourceSecond = feedSources.last()

                                itemContent(
                                    Modifier
                                        .weight(1f)
                                        .padding(4.dp),
                                    feedSourceSecond
                                ) {
                                    onClicked(feedSourceSecond, it)
                                }
                            } else {
                                // The empty weighted spacer keeps a lone last source at half width
                                // instead of stretching it across the whole row.
                                Spacer(
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
            }
        } else {
            if (!emptyStateDisplayMessage.isNullOrEmpty()) {
                Text(
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    text = emptyStateDisplayMessage,
                    style = FLTextStyles.Body.regular,
                    color = colorResource(id = R.color.text_primary),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
