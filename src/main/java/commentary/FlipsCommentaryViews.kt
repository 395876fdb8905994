/*
 * Compose views for a commentary row that shows a magazine with an author byline, plus a count
 * line. FlipsItem finds a magazine link and an author link in the commentary's section links and
 * reports taps through onLinkSelected: the row sends the magazine link and the byline sends the
 * author link. FlipsCountDisplay picks a singular or plural string by count for ItemCountsText.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import flipboard.core.R as CoreR
import com.flipboard.data.models.findAuthorLink
import com.flipboard.data.models.findMagazineLink
import ui.theme.FLTextStyles

@Composable
internal fun FlipsCountDisplay(counts: Int) {
    // Only a count of exactly 1 takes the singular format; 0, 2 and negative counts all take the
    // plural one, and counts fills the format either way.
    val textToDisplay = stringResource(
        if (counts != 1) CoreR.string.reflips_multiple_inline_format
        else CoreR.string.reflip_single_inline_format,
        counts,
    )

    ItemCountsText(countDisplay = textToDisplay)
}

@Composable
internal fun FlipsItem(
    commentary: Commentary,
    onLinkSelected: (ValidSectionLink) -> Unit,
) {
    // Both lookups are null when sectionLinks is null, and each can be null on its own; every use
    // below goes through ?. so a missing link just makes that tap do nothing.
    val commentaryLink = commentary.sectionLinks?.findAuthorLink()
    val apiItem = commentary.sectionLinks?.findMagazineLink()
    // A tap anywhere on the row outside the byline sends the magazine link, and does nothing when
    // there is no magazine link.
    Row(
        modifier = Modifier
            .clickable(onClick = { apiItem?.let(onLinkSelected) })
            .background(color = colorResource(id = R.color.surface_primary))
            .fillMaxWidth()
    ) {
        val image = apiItem?.image?.largestUrl
        // Without an image, a bare 48dp spacer holds the slot, while the image takes 80dp (48dp
        // plus 16dp padding on each side), because padding comes before size in its modifier.
        if (image == null) {
            Spacer(modifier = Modifier.size(size = 48.dp))
        } else {
            AsyncImage(
                model = ImageRequest.Builder(context = LocalContext.current)
                    .data(data = image)
                    .crossfade(enable = true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(all = 16.dp)
                    .clip(shape = RoundedCornerShape(size = 8.dp))
                    .size(size = 48.dp),
                contentScale = ContentScale.Crop
            )
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(alignment = Alignment.CenterVertically)
        ) {
            // With no magazine link the title shows an empty string, and a missing author name
            // gives an empty name in the byline.
            Text(
                text = apiItem?.title.orEmpty(),
                style = FLTextStyles.Title.regular,
                color = colorResource(id = R.color.text_primary)
            )
            // This inner clickable takes taps on the byline, so they send the author link instead
            // of the magazine link.
            Box(
                modifier = Modifier
                    .clickable(onClick = { commentaryLink?.let(onLinkSelected) })
                    .fillMaxWidth()
            ) {
                Text(
                    text = stringResource(
                        CoreR.string.toc_magazine_byline_lowercase,
                        commentary.authorDisplayName.orEmpty(),
                    ),
                    color = colorResource(id = R.color.text_secondary),
                    style = FLTextStyles.Body.secondary
                )
            }
        }
    }
}
