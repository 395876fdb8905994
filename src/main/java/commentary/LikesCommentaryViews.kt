/*
 * Draws the likes list of the commentary sheet: a count line and, for each like, a row with the
 * liker's avatar, name and handle. LikesCountDisplay picks a singular or plural string and hands
 * it to ItemCountsText, as FlipsCountDisplay does for flips. LikesItem reads one Commentary and
 * reports taps through onLinkSelected with the author link that findAuthorLink finds in its
 * section links.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import flipboard.core.R as CoreR
import avatar.Avatar
import com.flipboard.data.models.findAuthorLink
import ui.theme.FLTextStyles

@Composable
internal fun LikesCountDisplay(counts: Int) {
    // Only exactly 1 takes the singular "person" string; 0, negatives and larger counts take the
    // plural format.
    val textToDisplay = stringResource(
        if (counts != 1) CoreR.string.liked_this_inline_n_people_format
        else CoreR.string.liked_this_inline_n_person_format,
        counts,
    )

    ItemCountsText(countDisplay = textToDisplay)
}

@Composable
internal fun LikesItem(
    commentary: Commentary,
    dateString: String?,
    onLinkSelected: (ValidSectionLink) -> Unit,
) {
    // Null when the commentary has no section links, which leaves the row without a tap action.
    val commentaryLink = commentary.sectionLinks?.findAuthorLink()
    // Tapping the row opens the author link; without one, the tap does nothing.
    Row(
        modifier = Modifier
            .clickable(onClick = { commentaryLink?.let(onLinkSelected) })
            .background(color = colorResource(id = R.color.surface_primary))
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Given the same 48dp size and 16dp padding as the image in FlipsItem, so rows of likes
        // and flips line up.
        Avatar(
            size = 48.dp,
            name = commentary.authorDisplayName.orEmpty(),
            imageUrl = commentary.authorImage?.largestUrl,
            modifier = Modifier.padding(16.dp),
            borderColor = colorResource(id = R.color.border_stroke),
        )
        // The row aligns children to the top, but this column overrides that and centres itself
        // vertically.
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(alignment = Alignment.CenterVertically)
        ) {
            // A null display name shows as empty text here and is also given to Avatar as an empty
            // name.
            Text(
                text = commentary.authorDisplayName.orEmpty(),
                color = colorResource(id = R.color.text_primary),
                style = FLTextStyles.Title.regular
            )
            // The username is shown with an @ in front of it, beneath the display name.
            Text(
                text = "@${commentary.authorUsername}",
                color = colorResource(id = R.color.text_secondary),
                style = FLTextStyles.Body.secondary
            )
        }
    }
}
