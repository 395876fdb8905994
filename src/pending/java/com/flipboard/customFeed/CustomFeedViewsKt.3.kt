/*
 * Renders a scrolling loading skeleton for a source picker, with up to four titled sections that
 * are shown only when their type is in sources and are filled with placeholders instead of real
 * content. One list of random widths, remembered across recompositions, sizes the topic, website
 * and profile placeholders, so the same index gets the same width in every section that uses it.
 * Magazines are drawn as a grid of plain placeholders, two to a row. Sections always appear in the
 * order Topics, Websites, Magazines, Profiles, whatever the order of the sources list.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R
import styles.AppTextStyles

/**
 * Every parameter has a default, so a call with no arguments shows all four sections with 15 items
 * each and widths between 50 and 100 dp.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesLoadingContent(
    sourceCount: Int = 15,
    loadingSpacing: IntRange = IntRange(50, 100),
    magazineCount: Int = 15,
    profileCount: Int = 15,
    sources: List<SourceType> = listOf(
        SourceType.Topic,
        SourceType.Domain,
        SourceType.Magazine,
        SourceType.Profile
    ),
) {
    // Random placeholder widths, kept across recompositions
    val topicIndexes by remember(sourceCount, loadingSpacing) {
        // The list is rebuilt whenever sourceCount or loadingSpacing change, so it always matches
        // sourceCount. random() is inclusive of both ends and throws on an empty range.
        mutableStateOf(
            value = List(sourceCount) { loadingSpacing.random() }
        )
    }
    // verticalScroll lets the stacked sections grow taller than the screen, and
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        // Topic
        if (SourceType.Topic in sources) {
            Text(
                "Topics",
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = AppTextStyles.SectionTitle.style()
            )
            // FlowRow wraps the variable-width placeholders onto a new line when the padded row is
            // full.
            FlowRow(
                modifier = Modifier
                    .padding(16.dp)
            ) {
                repeat(sourceCount) {
                    // Each stored number becomes a width in dp, so a value of 73 gives a 73.dp
                    // placeholder.
                    topicLoadingItem(topicIndexes[it].dp)
                }
            }
        }
        // Domain
        if (SourceType.Domain in sources) {
            Text(
                "Websites",
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = AppTextStyles.SectionTitle.style()
            )
            FlowRow(
                modifier = Modifier
                    .padding(16.dp)
            ) {
                repeat(sourceCount) {
                    // Reads the same list as the Topics section, so both sections show the same
                    // pattern of widths.
                    topicLoadingItem(topicIndexes[it].dp)
                }
            }
        }
        // Magazines
        if (SourceType.Magazine in sources) {
            Text(
                "Magazines",
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = AppTextStyles.SectionTitle.style()
            )
            Box(
                modifier = Modifier
                    .padding(16.dp)
            ) {
                // The grid gets its rows from the integer division below, so the default of 15
                // gives 7 rows and 14 placeholders, and an odd last item is not drawn.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    // Two placeholders per row
                    repeat(magazineCount / 2) {
                        // Each row fills the width and holds two placeholders side by side.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            loadingPlaceholder()
                            loadingPlaceholder()
                        }
                    }
                }
            }
        }
        // Profile
        if (SourceType.Profile in sources) {
            Text(
                "Profiles",
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = AppTextStyles.SectionTitle.style()
            )
            FlowRow(
                modifier = Modifier
                    .padding(16.dp)
            ) {
                repeat(profileCount) {
                    // Profile placeholders take their widths from the topic list by position, so
                    // with the defaults their widths repeat those of the Topics section in the
                    // same order.
                    profileLoadingItem(topicIndexes[it].dp)
                }
            }
        }
    }
}
