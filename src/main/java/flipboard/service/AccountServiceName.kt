package flipboard.service

import flipboard.model.FeedItem

/** The service whose account acts on the item (likes, comments): the item's own service, else flipboard. */
fun FeedItem.accountServiceName(): String = primaryItem.service ?: "flipboard"
