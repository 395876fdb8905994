package flipboard.util

import android.net.Uri
import flipboard.model.FeedItem

/** Whether an item has an image that can be fetched: an http(s) address. */
object ImageValidator {
    @JvmStatic
    fun isValidImage(item: FeedItem): Boolean = item.largestUrl?.let { Uri.parse(it).scheme in setOf("http", "https") } ?: false
}
