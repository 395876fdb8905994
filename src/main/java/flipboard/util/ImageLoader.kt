package flipboard.util

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.imageLoader
import coil.load
import coil.transform.CircleCropTransformation
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import okhttp3.ResponseBody

/** Loads images from their URLs into views (through Coil), with a placeholder and a crop. */
object ImageLoader {
    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request internal constructor(private val context: Context) {
        private var url: String? = null
        private var placeholder = 0
        private var circleCrop = false
        private var centerCrop = false
        private var size = 0

        fun load(url: String?) = apply { this.url = url }

        /** Shown while the image loads, and in its place when it fails. */
        fun placeholder(@DrawableRes resId: Int) = apply { placeholder = resId }

        fun circleCrop() = apply { circleCrop = true }

        fun centerCrop() = apply { centerCrop = true }

        /** Loads the image at [size] pixels square at most (0: the view's size). */
        fun size(size: Int) = apply { this.size = size }

        /** The image's bytes as the server sends them (fetched on an IO thread); a failed answer is an error. */
        fun fetchResponse(): Observable<ResponseBody> = Observable.fromCallable {
            val response = FlipboardManager.instance.httpManager.okHttpClient.newCall(okhttp3.Request.Builder().url(url!!).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("image fetch failed: ${response.code}")
            }
            response.body!!
        }.subscribeOn(Schedulers.io())

        fun into(view: ImageView) {
            if (centerCrop) view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.load(url, context.imageLoader) {
                if (placeholder != 0) {
                    placeholder(placeholder)
                    error(placeholder)
                }
                if (circleCrop) transformations(CircleCropTransformation())
                if (size > 0) size(size)
            }
        }
    }
}
