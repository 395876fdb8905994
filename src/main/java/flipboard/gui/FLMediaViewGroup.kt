/*
 * Lays an item's images out side by side as equal-width columns in one row. setImages replaces
 * every child and records the first image's ratio. onMeasure turns that ratio and the height spec
 * into one shared height. onLayout then places the children left to right at their measured
 * widths.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.flipboard.networking.flap.response.Image
import flipboard.util.ImageLoader

/** An item's images side by side, as tall as the first image's shape asks for the width given, with a foreground over them. */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private var aspectRatio = 0f

    fun setImages(images: List<Image>, onClick: OnClickListener, onLongClick: OnLongClickListener) {
        removeAllViews()
        // A ratio of 0 is stored when the list is empty or the first image has no positive
        // originalHeight. onMeasure then takes the available height instead.
        aspectRatio = images.firstOrNull()?.takeIf { it.originalHeight > 0 }?.aspectRatio() ?: 0f
        for (image in images) {
            val view = FLMediaView(context)
            view.setOnClickListener(onClick)
            view.setOnLongClickListener(onLongClick)
            // Loads the first URL that is not null, in the order large, medium, original, small,
            // cropped to fill the view.
            ImageLoader.with(context).centerCrop().load(image.largeURL ?: image.mediumURL ?: image.originalURL ?: image.smallURL).into(view)
            addView(view)
        }
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        // For example, a width of 900 and a ratio of 1.5 give a height of 600.
        var height = if (aspectRatio > 0) (width / aspectRatio).toInt() else maxHeight
        // An EXACTLY spec overrides the ratio and an AT_MOST spec caps it. With UNSPECIFIED, the
        // height from the step above stays.
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> height = maxHeight
            MeasureSpec.AT_MOST -> height = minOf(height, maxHeight)
        }
        if (childCount > 0) {
            // Integer division: 1000 pixels over 3 children gives each child 333 pixels.
            val childWidth = MeasureSpec.makeMeasureSpec(width / childCount, MeasureSpec.EXACTLY)
            for (i in 0 until childCount) getChildAt(i).measure(childWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            child.layout(x, 0, x + child.measuredWidth, child.measuredHeight)
            x += child.measuredWidth
        }
    }
}
