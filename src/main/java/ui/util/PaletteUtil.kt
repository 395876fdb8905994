/*
 * Holds a fixed six-color palette for mapping hashes to colors, and a Coil registry helper that
 * chooses an animated-image decoder by API level.
 */
package ui.util

import android.graphics.Color
import android.os.Build

import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

object PaletteUtil {
    private val PALETTE = intArrayOf(
        // red
        Color.argb(255, 225, 22, 25),
        // blue
        Color.argb(255, 16, 110, 182),
        // green
        Color.argb(255, 13, 116, 43),
        // orange
        Color.argb(255, 253, 111, 45),
        // light green
        Color.argb(255, 159, 194, 68),
        // purple
        Color.argb(255, 134, 10, 96)
    )

    @JvmStatic
    fun colorForHash(hash: Int): Int {
        // Kotlin's % keeps the hash's sign, so abs maps it into 0..5; for example, hash -7 gives
        // -1, then index 1, which is blue.
        return PALETTE[Math.abs(hash % PALETTE.size)]
    }

    fun ComponentRegistry.Builder.addPlatformDecoder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // ImageDecoderDecoder requires API 28 (pie)
            add(
                ImageDecoderDecoder.Factory()
            )
        } else {
            add(
                GifDecoder.Factory()
            )
        }
    }
}
