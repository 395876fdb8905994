/*
 * Supplies Material button colour sets built from the app's colour resources. Since colorResource
 * is read, each function works only inside a composition.
 */
package ui.button

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The colours of the app's buttons: filled red, outlined, and text only. */
object FLButtonDefaults {
    /**
     * Disabled buttons switch to the tertiary surface and dim text instead of red on white.
     */
    @Composable
    fun primaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.brand_red),
        contentColor = colorResource(R.color.white),
        disabledBackgroundColor = colorResource(R.color.surface_tertiary),
        disabledContentColor = colorResource(R.color.text_dim),
    )

    /**
     * Only the content colour changes; the background and disabled colours stay Material's
     * outlined defaults.
     */
    @Composable
    fun outlineColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = colorResource(R.color.text_primary))

    /**
     * A transparent background leaves only the red label, which turns dim when the button is
     * disabled.
     */
    @Composable
    fun textColors(): ButtonColors = ButtonDefaults.textButtonColors(
        backgroundColor = Color.Transparent,
        contentColor = colorResource(R.color.brand_red),
        disabledContentColor = colorResource(R.color.text_dim),
    )
}
