package flipboard.util

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.imageLoader
import coil.load
import coil.transform.CircleCropTransformation

/** Loads images from their URLs into views (through Coil), with a placeholder and a crop. */
object ImageLoader {
    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request internal constructor(private val context: Context) {
        private var url: String? = null
        private var placeholder = 0
        private var circleCrop = false
        private var centerCrop = false

        fun load(url: String?) = apply { this.url = url }

        /** Shown while the image loads, and in its place when it fails. */
        fun placeholder(@DrawableRes resId: Int) = apply { placeholder = resId }

        fun circleCrop() = apply { circleCrop = true }

        fun centerCrop() = apply { centerCrop = true }

        fun into(view: ImageView) {
            if (centerCrop) view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.load(url, context.imageLoader) {
                if (placeholder != 0) {
                    placeholder(placeholder)
                    error(placeholder)
                }
                if (circleCrop) transformations(CircleCropTransformation())
            }
        }
    }
}
