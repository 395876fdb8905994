/*
 * Intent extensions that carry a section, a feed item and a navigation source as string extras and
 * resolve the first two back into live objects. Failed lookups are reported through ErrorReporter
 * and return null instead of throwing.
 */
package com.flipboard.composeBridge

import android.content.Intent
import flipboard.app.ErrorReporter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemCache
import flipboard.service.Section

fun Intent.getSectionExtra(): Section? {
    val sectionId = getStringExtra(EXTRA_SECTION_ID)
    val section = sectionId?.let { FlipboardManager.instance.user.getSectionById(it) }
    // A missing extra and an unknown ID are reported alike, with the raw extras attached.
    if (section == null) {
        // invalid section, log the error and exit early.
        ErrorReporter.report(
            IllegalStateException("can't find section"), "section ID: $sectionId, extras: $extras"
        )
        return null
    }
    return section
}

/**
 * Only the remote ID travels in the intent; a null section stores a null string.
 */
fun Intent.putSectionExtra(value: Section?) {
    putExtra(EXTRA_SECTION_ID, value?.getRemoteId())
}

fun Intent.getItemExtra(): FeedItem? {
    val section = getSectionExtra()
    val itemId = getStringExtra(EXTRA_ITEM_ID)
    // getSectionExtra has already reported a missing section here, even if the item is then found
    // in ItemCache.
    var item = section?.findItemById(itemId)
    if (item == null) {
        // can't find from section, try to find from item cache
        item = itemId?.let { ItemCache.get(null, it) }
    }
    if (item == null) {
        // can't find item from either source
        val error = IllegalStateException("can't find item")
        val sectionId = section?.getRemoteId()
        val sectionType = section?.feedType
        val itemCount = section?.getItems()?.size
        val cacheItemCount = ItemCache.size()
        val extras = this.extras

        // Section fields read as null when the section lookup failed, so the message still builds.
        val message = StringBuilder()
            .append("section [ID: $sectionId").append(", type: $sectionType").append(", item count: $itemCount]")
            .append(", item ID: $itemId").append(", item cache count: $cacheItemCount").append(", extras: $extras")
        ErrorReporter.report(error, message.toString())
    }
    return item
}

fun Intent.putItemExtra(value: FeedItem?) {
    putExtra(EXTRA_ITEM_ID, value?.id)
}

fun Intent.getNavFromExtra(): String? {
    return getStringExtra(EXTRA_NAV_FROM)
}

fun Intent.putNavFromExtra(value: String?) {
    putExtra(EXTRA_NAV_FROM, value)
}

private const val EXTRA_NAV_FROM = "extra_nav_from"
private const val EXTRA_SECTION_ID = "extra_section_id"
private const val EXTRA_ITEM_ID = "extra_item_id"
