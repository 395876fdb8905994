package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import torrilia.IntentFactory

/** Opens an article of [section] in the detail screen, with the [ad] it was reached through, if any. */
class ArticleNavigator private constructor(private val article: FeedItem, private val ad: Ad?, private val section: Section) {
    fun open(activity: FlipboardActivity, navFrom: String, sectionId: String, itemId: String) {
        // the detail screen finds the item in its section
        if (section.findItemById(itemId) == null) section.addItems(listOf(article))
        val intent = IntentFactory.createItemIntent(activity, itemId, sectionId, navFrom, false)
        ad?.let { intent.putExtra("extra_referring_ad_id", it.ad_id).putExtra("extra_referring_ad_type", it.ad_type) }
        activity.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun create(article: FeedItem, ad: Ad?, section: Section) = ArticleNavigator(article, ad, section)
    }
}
