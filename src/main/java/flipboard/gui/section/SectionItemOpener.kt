/*
 * Routes a tap on a feed entry to the screen that fits its type. openItem first gives an ad
 * handler the chance to take the click, and falls back to dispatchItem. dispatchItem logs clicks
 * on ad wrappers and unwraps them, then branches on the item's type: it ignores it, opens an
 * article, album, carousel or fullscreen video, or builds an item intent. openInFlipboardActivity
 * adds extras for preselected items. Both intent paths end in launchItemActivity, which adds the
 * source item to the section if needed and starts the activity.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View

import ads.ItemAdHandler

import experiments.ExperimentFlags

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdLogger
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions

import items.AdSectionItem
import items.AlbumSectionItem
import items.ArticleSectionItem
import items.CarouselSectionItem
import items.IgnorableSectionItem
import items.LayoutSectionItem
import items.PostSectionItem
import items.TrackableSectionItem

import torrilia.FeedSource
import torrilia.FullscreenVideoLauncher
import torrilia.IntentFactory
import torrilia.ItemNavigationOptions
import torrilia.LayoutItemOptions

import usage.ItemTracker

import video.ListEntry
import video.ValidVideoItem

/**
 * Opens an item in a Flipboard activity.
 */
fun openItem(item: ListEntry<FeedItem>, section: Section, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean = false, isItemPromoted: Boolean = false) {
    // The handler is called only for a LayoutSectionItem with the flag enabled, and the check
    // stops at the first false test. A true result means the handler took the click, so dispatch
    // is skipped. A null carousel position is passed to the handler as -1.
    if (item !is LayoutSectionItem || !ExperimentFlags.adItemClicks.isEnabled() || !ItemAdHandler.handleItemClick(activity, section, item, navFrom, positionInRoundUpCarousel ?: -1, isItemPromoted)) {
        dispatchItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromoted)
    }
}

private fun dispatchItem(item: ListEntry<FeedItem>, section: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, isItemPromoted: Boolean) {
    // Only innerItem is unwrapped. Later branches still read the source item, id and link from the
    // original item.
    var innerItem = item
    var ad: Ad? = null
    // An ad wrapper logs the click, then either follows its deeplink or opens the wrapped item
    if (innerItem is AdSectionItem) {
        val wrapperItem = innerItem as AdSectionItem
        val wrapper = wrapperItem.getAd()
        // If getAd returns something other than an Ad, no click is logged and the wrapper itself
        // goes through the type checks below.
        if (wrapper is Ad) {
            val adKey = wrapperItem.getAdKey()
            val impressionUrls = wrapperItem.getImpressionUrls()
            ad = wrapper
            AdLogger.trackClick(adKey, impressionUrls, wrapper, false)
            // Deeplink ads leave the app through an ACTION_VIEW intent and never open the wrapped
            // content item.
            if (wrapper.deeplink_clicks) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(wrapperItem.getDeeplinkUrl())))
                return
            }
            innerItem = wrapperItem.getContentItem()
        }
    }

    // The order of these checks decides which screen wins when an item matches more than one type.
    if (innerItem is IgnorableSectionItem) {
        return
    } else if (innerItem is ArticleSectionItem) {
        // Only the "layout" source is renamed to "section_item"; every other navFrom value is
        // passed through unchanged.
        val navigationSource = if (navFrom == "layout") "section_item" else navFrom
        ArticleNavigator.create((innerItem as ArticleSectionItem).getArticle(), ad, section).open(activity, navigationSource, section.getRemoteId(), innerItem.getId())
        return
    } else if (innerItem is AlbumSectionItem) {
        SocialActions.openItem(item.getSourceItem(), activity, "item-album")
    } else if (innerItem is CarouselSectionItem) {
        FeedSource.navigate(LayoutItemOptions(activity, section, "layout_item"), ItemNavigationOptions.ItemNavigationOptionsBuilder(item.getSourceItem(), false, true, false))
    } else if (!FlipboardManager.instance.isTablet || innerItem is ValidVideoItem) {
        if (innerItem is ValidVideoItem) {
            val linkTitle = item.getSectionLink()?.title
            // The link title is passed as the video title only when it exists and the section
            // meta's videoIcon is false; otherwise the title is null.
            FullscreenVideoLauncher.launch(activity, section.getRemoteId(), if (linkTitle != null && !section.meta.videoIcon) linkTitle else null, item.getSourceItem().idString, item.getSourceItem(), item.getSourceItem().videoUrl, navFrom, true, false)
            return
        } else {
            if (innerItem is TrackableSectionItem) {
                ItemTracker.recordItemClick(section, item.getSourceItem(), 0)
            }

            openInFlipboardActivity(activity, section, item, ad, positionInRoundUpCarousel, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromoted)
        }
    } else {
        val intent = IntentFactory.createItemIntent(activity, item.getId(), section.getRemoteId(), navFrom, openSocialCard)
        launchItemActivity(intent, item, ad, section, positionInRoundUpCarousel, activity, viewToAnimateFrom, isItemPromoted)
    }
}

private fun openInFlipboardActivity(flipboardActivity: FlipboardActivity, section: Section, item: ListEntry<FeedItem>, flintAd: Ad?, positionInRoundUpCarousel: Int?, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, isItemPromoted: Boolean) {
    val intent = IntentFactory.createItemIntent(flipboardActivity, item.getId(), section.getRemoteId(), navFrom, openSocialCard)
    // Both extras are set only for preselected items, so the receiver sees neither key otherwise.
    if (wasPreselected) {
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    launchItemActivity(intent, item, flintAd, section, positionInRoundUpCarousel, flipboardActivity, viewToAnimateFrom, isItemPromoted)
}

private fun launchItemActivity(intent: Intent, item: ListEntry<FeedItem>, flintAd: Ad?, section: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, view: View?, isItemPromoted: Boolean) {
    intent.putExtra("extra_item_promoted", isItemPromoted)
    // A null position leaves the key out entirely instead of storing a placeholder.
    if (positionInRoundUpCarousel != null) {
        intent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
    }

    // The source item is appended only when its id is missing from the section, which keeps the
    // section free of duplicates.
    if (section.findItemById(item.getId()) == null) {
        section.addItems(listOf(item.getSourceItem()))
    }
    // The scale-up starts at the view's own origin and covers its full width and height. Without a
    // view, tablets fall back to a plain start.
    if (FlipboardManager.instance.isTablet && view != null) {
        val bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        IntentFactory.startItemActivityWithOptions(activity, item.getSourceItem(), section, intent, 20034, bundle)
    } else {
        IntentFactory.startItemActivity(activity, item.getSourceItem(), section, intent, 20034)
        // Only this non-animated path fades in posts and logs their link URL. flintAd is null
        // unless the entry was an ad wrapper.
        if (item is PostSectionItem) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
            val link = item.getLink()
            if (link != null) {
                val url = link.sourceURL
                if (url != null) {
                    AdLogger.trackUrl(url, flintAd, true, false)
                }
            }
        }
    }
}
