package flipboard.app.flipping

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** A picture of a view as it is drawn now, over a background colour (to report an ad with). */
class ScreenshotSession private constructor(val bitmap: Bitmap) {
    /** Writes the picture to [file] as a JPEG. */
    fun save(file: File) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    fun release() = bitmap.recycle()

    companion object {
        /** Null for a view that has not been laid out. */
        @JvmStatic
        fun snapshot(view: View, backgroundColor: Int): ScreenshotSession? {
            if (view.width <= 0 || view.height <= 0) return null
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            view.draw(canvas)
            return ScreenshotSession(bitmap)
        }
    }
}
