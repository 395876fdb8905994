package detail

import android.annotation.SuppressLint
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/** The detail screen's image: [item]'s image at its largest, fit to the screen. */
@SuppressLint("ViewConstructor")
class ImageDetailView(activity: FlipboardActivity, val section: Section?, val item: FeedItem) : FrameLayout(activity) {
    private val imageView = FLMediaView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = item.strippedTitle
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ImageLoader.with(activity).load(item.largestUrl).into(imageView)
    }

    /** A tap on the image runs [listener]. */
    fun setOnSingleTapListener(listener: () -> Unit) {
        imageView.setOnClickListener { listener() }
    }
}
