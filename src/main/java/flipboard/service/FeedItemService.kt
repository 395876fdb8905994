package flipboard.service

import flipboard.model.FeedItem

/**
 * Returns the service of the logged-in account matching this item's service, or null if there is no such account.
 */
fun FeedItem.loggedInService(): String? {
    // Returns the matching account's service value, not the item's own field.
    return FlipboardManager.instance.user.getAccount(service ?: return null)?.service
}
