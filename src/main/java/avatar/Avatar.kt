/*
 * Draws a round avatar by stacking a coloured circle, the name's initial and an optional remote
 * image in one Box. The image, once loaded, covers the initial rather than replacing it. The
 * colour comes from the name's hash, so a name gets the same colour on every run.
 */
package avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ui.util.PaletteUtil

/**
 * A person's round picture, loaded with Coil; until it loads (or without one) the circle shows the
 * name's initial on a colour picked from the name.
 */
@Composable
fun Avatar(
    size: Dp,
    name: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    borderColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    // Clip comes before background, border and clickable, so the fill and the touch ripple stay
    // inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(PaletteUtil.colorForHash(name.hashCode())))
            .let { if (borderColor != null) it.border(0.75.dp, borderColor, CircleShape) else it }
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        // The letter is 40% of the diameter, so 40.dp gives 16.sp. An empty name shows no letter.
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.4f).sp)
        if (imageUrl != null) {
            // This comes after the Text in the same Box, so it draws on top. With no placeholder
            // or error image, nothing is drawn here while loading or on failure, and the initial
            // shows through.
            AsyncImage(model = imageUrl, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        }
    }
}
