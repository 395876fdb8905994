/*
 * Defines a set of composable buttons that share one look. The text buttons wrap Material Button,
 * OutlinedButton and TextButton, with colors taken from FLButtonDefaults. The loading button and
 * two of the icon buttons are instead built from a clickable Box, so they can control their own
 * size, background and layout. Callers pass the text or image, an onClick and an enabled flag.
 * Each composable turns enabled into colors or a dimmed tint and hands onClick to a Material
 * button or to Modifier.clickable. None of them holds state, so changing isLoading or enabled only
 * takes effect when the caller recomposes with the new value.
 */
package ui.button

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.R
import ui.theme.FLTextStyles

/**
 * Shows a text button that fills the max width.
 */
@Composable
fun ButtonM3(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.text_black),
    textStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    ),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.white),
        contentColor = colorResource(R.color.text_black),
    ),
) {
    // The caller's modifier always gets fillMaxWidth added, and RoundedCornerShape(50) means 50
    // percent of the height, which gives pill-shaped ends. Because Text gets an explicit color,
    // colors.contentColor does not change the label unless color is passed as Color.Unspecified.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(50),
        colors = colors,
    ) {
        Text(text, color = color, style = textStyle)
    }
}

@Composable
fun FLButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
    shape: Shape = MaterialTheme.shapes.small,
) {
    // The Button picks its disabled background and content colors from colors whenever enabled is
    // false.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(text)
    }
}

@Composable
fun FLButtonWithLoading(
    text: String,
    textStyle: TextStyle = FLTextStyles.Button.label,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    loadingBesideText: Boolean = false,
    enabled: Boolean = true,
    loadingSize: Dp = 12.dp,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
) {
    // The content color is read once for the current enabled state, so the label and the spinner
    // always match, including the disabled color.
    val contentColor = colors.contentColor(enabled).value
    // The order of the modifier calls matters. clip comes before background so the fill is
    // rounded, and clickable comes before padding so the padded area is also tappable and the
    // ripple stays inside the rounded clip.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.backgroundColor(enabled).value)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Beside-text mode reserves a fixed slot on each side of the label, while the other mode
        // draws the spinner over the label.
        if (loadingBesideText) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When not loading, a Spacer the size of loadingSize keeps the slot. The row's
                // width therefore does not jump when isLoading flips.
                if (isLoading) {
                    CircularProgressIndicator(
                        Modifier.size(loadingSize),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Spacer(Modifier.size(loadingSize))
                }
                Text(
                    text,
                    Modifier.padding(horizontal = 6.dp),
                    color = contentColor,
                    style = textStyle,
                )
                // Balances the leading slot so the text stays centered
                Spacer(Modifier.size(loadingSize))
            }
        } else {
            // The label stays in the layout but turns transparent while loading. For example, an
            // 80dp label still measures 80dp with a 12dp spinner centered over it, so the button
            // keeps its size.
            Box(contentAlignment = Alignment.Center) {
                // The text keeps its space while the loader is drawn on top of it
                Text(
                    text,
                    color = if (isLoading) Color.Transparent else contentColor,
                    style = textStyle,
                )
                // Declared after the Text, the spinner draws on top of it, and the Box centers
                // both.
                if (isLoading) {
                    CircularProgressIndicator(
                        Modifier.size(loadingSize),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

@Composable
fun FLIconButtonVector(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tintColor: Color = colorResource(R.color.brand_red),
) {
    // When disabled, the tint keeps its RGB and its alpha is replaced with ContentAlpha.medium.
    // The explicit tint passed to Icon wins over the content alpha that IconButton provides.
    val tint = if (enabled) tintColor else tintColor.copy(alpha = ContentAlpha.medium)
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // iconModifier applies only to the icon, while modifier applies to the IconButton and its
        // touch target.
        Icon(imageVector, contentDescription, iconModifier, tint)
    }
}

@Composable
fun FLIconButtonSized(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.surface_primary),
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    tintColor: Color = colorResource(R.color.brand_red),
) {
    val tint = if (enabled) tintColor else tintColor.copy(alpha = ContentAlpha.medium)
    // Size and background are set directly rather than through IconButton. With the defaults of
    // 48dp and a 24dp icon, the centered icon leaves 12dp on each side, and Role.Button tells
    // accessibility services the Box acts as a button.
    Box(
        modifier = modifier
            .size(size)
            .background(color, RoundedCornerShape(cornerRadius))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector, contentDescription, Modifier.size(iconSize), tint)
    }
}

@Composable
fun FLIconButtonRes(
    resId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tintColor: Color = colorResource(R.color.brand_red),
) {
    // Unlike the other icon buttons, tintColor is passed unchanged whatever enabled is. IconButton
    // still blocks clicks when enabled is false.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // painterResource loads resId during composition, so resId must name a drawable that a
        // painter can be built from.
        Icon(painterResource(resId), contentDescription, tint = tintColor)
    }
}

@Composable
fun FLIconButtonPainter(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color? = null,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    tintColor: Color = colorResource(R.color.brand_red),
) {
    val tint = if (enabled) tintColor else tintColor.copy(alpha = ContentAlpha.medium)
    // The size is added to the caller's modifier before any background, so the fill covers exactly
    // size by size.
    val sizedModifier = modifier.size(size)
    // With color null, no background is drawn and only the icon shows, while the full sized Box
    // remains clickable.
    Box(
        modifier = (if (color != null) sizedModifier.background(color, RoundedCornerShape(cornerRadius)) else sizedModifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painter, contentDescription, Modifier.size(iconSize), tint)
    }
}

@Composable
fun FLOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.outlineColors(),
) {
    // This is a thin pass-through: the outline and the disabled styling come from OutlinedButton
    // and the given colors.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(text)
    }
}

@Composable
fun FLTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.textColors(),
) {
    // As with the outline variant, only the colors differ from the Material default, and
    // TextButton draws no background or border of its own.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(text)
    }
}
