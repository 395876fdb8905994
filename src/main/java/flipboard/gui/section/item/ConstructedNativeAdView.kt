package flipboard.gui.section.item

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.Floater
import flipboard.gui.FloaterDismissListener
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A native ad built from an Ad Manager native ad and the item it refers to, that floats over the
 * feed: its title, a tap on it, and the start of its measurement when it is first shown.
 */
class ConstructedNativeAdView private constructor(private val root: View) {
    private var onSessionBegun: () -> Unit = {}

    init {
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                onSessionBegun()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun getNativeAdView(): NativeAdView = root.findViewById(R.id.constructed_native_ad_view)

    fun bindItem(item: FeedItem?, section: Section) {
        root.findViewById<TextView>(R.id.constructed_native_ad_title).text = item?.primaryItem?.strippedTitle
    }

    fun setOnClickListener(onClick: () -> Unit) = root.setOnClickListener { onClick() }

    fun setOnSessionBegun(callback: () -> Unit) {
        onSessionBegun = callback
    }

    fun asFloater(): Floater<View> = object : Floater<View> {
        override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {}

        override fun setCollapseProgress(progress: Float) {}

        override val view: View = root

        override val collapseDistance: Int = 0
    }

    companion object {
        /** The ad of layout [layoutId]; the scrolling layout gives it the room it has, [maxHeight]. */
        @JvmStatic
        fun create(activity: Activity, layoutId: Int, isCustomizable: Boolean, maxHeight: Int?): ConstructedNativeAdView =
            ConstructedNativeAdView(LayoutInflater.from(activity).inflate(layoutId, null))
    }
}
