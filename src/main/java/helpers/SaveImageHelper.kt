package helpers

import flipboard.model.FeedItem
import flipboard.util.ImageValidator

/** Whether the detail screen offers to save an item's image. */
object SaveImageHelper {
    @JvmStatic
    fun canSave(item: FeedItem): Boolean = item.isImage && ImageValidator.isValidImage(item)
}
