/*
 * Holds the typography, the Material theme and the text field colours for Compose screens. The
 * text styles are plain values in nested objects, built once and usable anywhere. FlipboardTheme
 * and FLTextFieldDefaults.colors read colour resources, so they work only inside a composition.
 */
package ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.R

/** The app's text styles, one set for every Compose screen. */
object FLTextStyles {
    object Headline {
        val large = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Titles are all bold at 20, 17, 15 and 13 sp, with line heights of 26, 22, 20 and 18 sp.
     */
    object Title {
        val large = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold)
        val medium = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
        val regular = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
        val small = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Body styles keep the default weight unless copied with one.
     */
    object Body {
        val large = TextStyle(fontSize = 17.sp, lineHeight = 24.sp)
        val medium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
        val regular = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
        /**
         * A copy of regular, so it keeps 14 sp and 20 sp line height; a change to regular carries
         * over.
         */
        val bold = regular.copy(fontWeight = FontWeight.Bold)
        val small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
        /**
         * The small size and line height at medium weight.
         */
        val secondary = small.copy(fontWeight = FontWeight.Medium)
    }

    object Label {
        /**
         * The only style here with letter spacing.
         */
        val medium = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
    }

    object Button {
        /**
         * Same size and line height as Body.regular, but at medium weight.
         */
        val label = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    }
}

/** The app's Material theme for Compose screens: its colours from the app's resources. */
@Composable
fun FlipboardTheme(content: @Composable () -> Unit) {
    // Five colours are set; primary and secondary share brand red, and background and surface
    // share surface_primary. Every other slot keeps lightColors' defaults.
    MaterialTheme(
        colors = lightColors(
            primary = colorResource(R.color.brand_red),
            secondary = colorResource(R.color.brand_red),
            background = colorResource(R.color.surface_primary),
            surface = colorResource(R.color.surface_primary),
            onSurface = colorResource(R.color.text_primary),
        ),
        content = content,
    )
}

/** Text fields that take the screen's surface: no fill, no underline, the app's text and cursor colours. */
object FLTextFieldDefaults {
    /**
     * Transparent focused and unfocused indicators remove the underline in both states; the
     * colours not named here keep Material's defaults.
     */
    @Composable
    fun colors(): TextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = colorResource(R.color.text_primary),
        backgroundColor = Color.Transparent,
        cursorColor = colorResource(R.color.brand_red),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        placeholderColor = colorResource(R.color.text_tertiary),
    )
}
