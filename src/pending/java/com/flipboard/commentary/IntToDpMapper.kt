package com.flipboard.commentary

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Maps any input to a fixed 40dp offset in pixels
 */
internal class IntToDpMapper(private val density: Density) : (Int) -> Int {
    /**
     * The argument is ignored, so at density 2.0 this always returns 80 pixels.
     */
    override fun invoke(i: Int): Int = with(density) { 40.dp.roundToPx() }
}
