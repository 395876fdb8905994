package com.flipboard.flip

import android.graphics.drawable.Drawable

/** What a flip is about, as far as it is known: being loaded, failed, or ready to flip. */
sealed class FlipStatus {
    /** Nothing picked yet. */
    object Processing : FlipStatus()

    object Uploading : FlipStatus()

    object Fetching : FlipStatus()

    object Submitting : FlipStatus()

    /** The page at a link could not be read; [host] names it. */
    class FetchingError(val host: String) : FlipStatus()

    /** New content flipped by its URL [text]: a page or an uploaded image. */
    open class Draft(val text: String) : FlipStatus()

    class UploadedImage(val url: String, val drawable: Drawable) : Draft(url)

    class SelectedWebsite(
        val link: String,
        val title: String?,
        val description: String?,
        val by: String?,
        val image: String?,
        val publisher: String?,
        val publisherIcon: String?,
        val timestamp: Long,
    ) : Draft(link)

    /** An item flap already has, flipped by its [id]. */
    open class ExistingItem(val id: String) : FlipStatus()

    class ExistingStatus(
        itemId: String,
        val userId: String,
        val isImage: Boolean,
        val caption: String,
        val commentary: String,
        val feedUrl: String,
        val sectionId: String?,
        val pubDate: String,
        val timestamp: Long,
    ) : ExistingItem(itemId)

    class ExistingArticle(
        itemId: String,
        val title: String,
        val url: String,
        val caption: String,
        val commentary: String,
        val feedUrl: String,
        val sectionId: String?,
        val pubDate: String,
        val timestamp: Long,
    ) : ExistingItem(itemId)
}
