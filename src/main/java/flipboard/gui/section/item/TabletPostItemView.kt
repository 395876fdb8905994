/*
 * Shows one feed post on a tablet as a single view that binds the item's text, image and buttons,
 * then sizes and places them by hand. bindItem fills the children and stores the item; onMeasure
 * then reads that item and the content size to pick the title size and an ImageLayout, resets
 * margins and measures every child for that layout. onLayout reads the same imageLayout field to
 * place the children, so it depends on the choice made by the last measure pass. bindItem must
 * have succeeded before the first measure, because measuring reads the item property.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity.CENTER_HORIZONTAL
import android.view.Gravity.END
import android.view.Gravity.START
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import extensions.getThemeColor
import extensions.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLViewGroup
import flipboard.gui.applyMargins
import flipboard.gui.bindView
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimenPixelSize
import flipboard.gui.section.ActionContext
import flipboard.gui.section.Actions
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.OverflowActions
import flipboard.gui.section.ShareActions
import flipboard.gui.section.buildAttributionText
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max
import uiutil.getActivity
import uiutil.layoutDirectionFor
import uiutil.setButtonInverted

/**
 * Tablet post item that picks its layout from its size and the item's image: no image,
 * image on top, image on the right (beside the text or at full height), or a full-bleed image.
 */
class TabletPostItemView(context: Context) : FLViewGroup(context), FeedItemView {
    companion object

    /**
     * Children come from the layout inflated in init, looked up by id through bindView.
     */
    private val excerptTextView: FLStaticTextView by bindView(R.id.item_post_tablet_excerpt)

    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_tablet_image)

    private val imageAttributionTextView: TextView by bindView(R.id.item_post_tablet_image_attribution)

    private val titleTextView: TextView by bindView(R.id.item_post_tablet_title)

    private val buttonsContainerView: ViewGroup by bindView(R.id.item_post_tablet_buttons_container)

    private val flipButton: FLChameleonImageView by bindView(R.id.item_post_tablet_flip_button)

    private val overflowButton: FLChameleonImageView by bindView(R.id.item_post_tablet_overflow_button)

    private val attributionView: AttributionTablet by bindView(R.id.item_post_tablet_attribution)

    /**
     * Spacing in pixels used for margins, the gap between the two columns and the image-to-text
     * gap.
     */
    private val gap: Int by lazyDimenPixelSize(R.dimen.item_space_mini)

    /**
     * Resolved from the textPrimary theme attribute once, when the view is built, and used for the
     * title whenever it is not drawn over an image.
     */
    private val primaryTextColor = getContext().getThemeColor(R.attr.textPrimary)

    /**
     * Title colour for FULL_BLEED only, where the title sits on the darkened image.
     */
    private val titleInvertedColor: Int by lazyColor(R.color.white)

    /**
     * Passed to the image group in bindItem, so tapping or long-pressing the image acts as a tap
     * or long-press on this whole item view.
     */
    private val clickListener = View.OnClickListener { performClick() }

    private val longClickListener = View.OnLongClickListener { performLongClick() }

    /**
     * When `true`, a full-bleed layout is used if the item has an image.
     */
    var mustFullBleed = false

    /**
     * Picks the one-up variant of the full-bleed layout.
     */
    var oneUp = false

    /**
     * Chosen in onMeasure on each pass. It decides both how children are measured and, in
     * onLayout, where they are placed.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Set only when bindItem gets a non-null treeSection and item. Reading item before that throws
     * UninitializedPropertyAccessException, so a measure before a successful bind fails.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Ignores the inset and always returns false.
     */
    override fun setTopInset(inset: Int): Boolean = false

    override val item: FeedItem
        get() = feedItem

    override fun getView(): TabletPostItemView {
        return this
    }

    /**
     * Starts as NO_IMAGE and is overwritten by every onMeasure before onLayout reads it.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    /**
     * Throws ClassCastException if the child's layout params are not MarginLayoutParams.
     */
    private fun marginParamsOf(view: View): MarginLayoutParams {
        return view.layoutParams as MarginLayoutParams
    }

    /**
     * Inflates the children into this view and sets equal padding on all four sides. With
     * clipToPadding off, children placed at the view's edge, such as the full-bleed image at (0,
     * 0), can draw into the padding.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        clipToPadding = false
    }

    /**
     * Reports only the flag, whether or not the bound item has an image.
     */
    override fun isFullBleed() = mustFullBleed

    /**
     * Does nothing when treeSection or r is null, so the view keeps what it showed before.
     * Visibility set here can later be changed by onMeasure, which may hide the image in
     * IMAGE_RIGHT.
     */
    override fun bindItem(section: Section?, treeSection: Section?, r: FeedItem?) {
        if (treeSection != null && r != null) {
            feedItem = r
            // Title, excerpt and the view itself follow the item's language direction, so START
            // and END gravity in onLayout swap for right-to-left items.
            val direction = layoutDirectionFor(r.language)
            setLayoutDirection(direction)
            titleTextView.layoutDirection = direction
            excerptTextView.layoutDirection = direction
            titleTextView.setTextOrHide(r.strippedTitle)

            // Fill excerpt text
            val text = r.strippedExcerptText ?: r.primaryItem.plainText
            // The excerpt comes from the stripped excerpt or else the primary item's plain text.
            // When there is attribution text it is put in front, joined as attribution, space, the
            // separator character, space, excerpt; blank attribution leaves the excerpt alone.
            if (text != null && !text.isBlank()) {
                var attributionText = buildAttributionText(treeSection, r)
                excerptTextView.setTextWithLanguage(
                    if (attributionText == null
                        || attributionText.isBlank()
                    ) text else "$attributionText \u2022 $text", r.language
                )
                excerptTextView.visibility = View.VISIBLE
            } else {
                excerptTextView.visibility = GONE
            }

            // Image and its attribution
            val mainImage = r.availableImage
            if (mainImage != null) {
                // Asks for at most 4 croppable images. When there are none, the main image alone
                // is used, so setImages always gets at least one image.
                var croppableImages = r.getCroppableImages(4)
                croppableImages = if (croppableImages.isEmpty()) listOf(mainImage) else croppableImages

                imageView.setImages(croppableImages, clickListener, longClickListener)
                imageView.visibility = View.VISIBLE
                val imageAttributionText = r.imageAttribution
                // The image credit is upper-cased with the device's default locale, not the item's
                // language.
                var text = imageAttributionText?.uppercase(Locale.getDefault())
                imageAttributionTextView.setTextOrHide(text)
            } else {
                imageView.visibility = GONE
                imageAttributionTextView.visibility = GONE
            }
            attributionView.bind(treeSection, r)
            // Listeners are set again on every bind and capture this bind's section and item, so
            // clicks always act on the item shown now.
            flipButton.visibility = if (r.canShareLink) View.VISIBLE else GONE
            flipButton.setOnClickListener { view -> onFlipButtonClick(treeSection, r, view) }
            overflowButton.setOnClickListener { view -> onOverflowButtonClick(treeSection, r, view) }
        }
    }

    /**
     * Shares the item with its topic name as the share text. The context carries the host
     * activity, the section and the source string "layout".
     */
    private fun onFlipButtonClick(section: Section?, item: FeedItem, view: View) {
        Actions.share(
                ActionContext(getActivity(this), section, "layout"),
                ShareActions.Args(item, shareText = item.topicName)
        )
    }

    /**
     * Opens the overflow actions for the item and passes the overflow button itself, marked as
     * coming from an item view.
     */
    private fun onOverflowButtonClick(section: Section?, item: FeedItem, view: View) {
        Actions.showOverflow(
                ActionContext(getActivity(this), section, "layout"),
                OverflowActions.Args(item, overflowButton, fromItemView = true)
        )
    }

    /**
     * Places children using the sizes and imageLayout from the last onMeasure. The value returned
     * by each layoutDown or layoutUp call is added to or taken from y to stack the next child.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom
        // These are edges in local coordinates, not sizes: width or height minus only the trailing
        // padding. The leading padding is passed in separately as paddingLeft and paddingTop.
        val availableWidth = r - l - paddingRight
        val availableHeight = b - t - paddingBottom

        // Lay out using calculated measurements
        when (imageLayout) {
            // Title at the start and buttons at the end share the first row, and y moves below the
            // taller one. For example, padding 16, title 80 and buttons 48 give y = 96 for the
            // attribution.
            ImageLayout.NO_IMAGE -> {
                // Layout under-each-other
                var y = paddingTop + Integer.max(
                        FLViewGroup.layoutDown(
                                titleTextView, paddingTop, paddingLeft, availableWidth, START
                        ), FLViewGroup.layoutDown(
                        buttonsContainerView, paddingTop, paddingLeft, availableWidth, END
                )
                )
                y += FLViewGroup.layoutDown(attributionView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
            }
            // The image is placed at (0, 0), ignoring padding, because it was measured to the full
            // view width. Attribution and buttons sit up from the image bottom, and the title sits
            // up from the top of the taller of them. For example, a 400 px image with 30 px
            // attribution and 48 px buttons puts the title's bottom at 352.
            ImageLayout.FULL_BLEED -> {
                val imageLayoutSize = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageLayoutSize)

                // Attribution and buttons up from the image bottom, title above them
                var y = imageLayoutSize - Integer.max(
                        FLViewGroup.layoutUp(
                                attributionView, imageLayoutSize, paddingLeft, availableWidth, START
                        ), FLViewGroup.layoutUp(
                        buttonsContainerView, imageLayoutSize, paddingLeft, availableWidth, END
                )
                )
                FLViewGroup.layoutUp(titleTextView, y, paddingLeft, availableWidth, START)
                // Below the image, the image credit sits at the end and the excerpt starts under
                // it.
                y = imageLayoutSize + FLViewGroup.layoutDown(imageAttributionTextView, imageLayoutSize, paddingLeft, availableWidth, END)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
            }
            // Below the image are two half-width columns: title then attribution at the start, and
            // the image credit then the excerpt at the end.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                // Full bleed image at top
                val imageLayoutSize = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageLayoutSize)

                // Buttons up from the image bottom, at the end
                FLViewGroup.layoutUp(buttonsContainerView, imageLayoutSize, paddingLeft, availableWidth, END)

                // Title - Attribution
                var y = imageLayoutSize + FLViewGroup.layoutDown(
                        titleTextView, imageLayoutSize, paddingLeft, availableWidth, START
                )
                FLViewGroup.layoutDown(attributionView, y, paddingLeft, availableWidth, START)

                //ImageAttribution-Excerpt
                y = imageLayoutSize + FLViewGroup.layoutDown(imageAttributionTextView, imageLayoutSize, paddingLeft, availableWidth, END)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, END)
            }
            // Stacks top to bottom inside the padding: image, credit, title/buttons row (advanced
            // by the taller), attribution, excerpt.
            ImageLayout.IMAGE_TOP -> {
                var y = paddingTop + FLViewGroup.layoutDown(imageView, paddingTop, paddingLeft, availableWidth, CENTER_HORIZONTAL)
                y += FLViewGroup.layoutDown(imageAttributionTextView, y, paddingLeft, availableWidth, END)
                y += Integer.max(
                        FLViewGroup.layoutDown(
                                titleTextView, y, paddingLeft, availableWidth, START
                        ), FLViewGroup.layoutDown(
                        buttonsContainerView, y, paddingLeft, availableWidth, END
                )
                )
                y += FLViewGroup.layoutDown(attributionView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
            }
            // The excerpt and the image both start at the same y under the attribution. The image
            // goes at the end, and onMeasure already told the excerpt about the space the image
            // and its credit take.
            ImageLayout.IMAGE_RIGHT -> {
                // Title at the start
                var y = paddingTop + Integer.max(
                        FLViewGroup.layoutDown(
                                titleTextView, paddingTop, paddingLeft, availableWidth, START
                        ), FLViewGroup.layoutDown(
                        buttonsContainerView, paddingTop, paddingLeft, availableWidth, END
                )
                )
                y += FLViewGroup.layoutDown(attributionView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, CENTER_HORIZONTAL)
                // y moves below the image, so its credit lands directly under it at the end.
                y += FLViewGroup.layoutDown(imageView, y, paddingLeft, availableWidth, END)
                FLViewGroup.layoutDown(imageAttributionTextView, y, paddingLeft, availableWidth, END)
            }
            // The text column stacks from the top at the start. The image also starts at the top,
            // at the end, and the credit is placed up from the bottom content edge. The buttons
            // are placed at the end from the top as well, so they sit over the image, which is why
            // onMeasure darkens the image and inverts them.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Start from top and layout down
                var y = paddingTop + FLViewGroup.layoutDown(titleTextView, paddingTop, paddingLeft, availableWidth, START)
                y += FLViewGroup.layoutDown(attributionView, y, paddingLeft, availableWidth, START)
                FLViewGroup.layoutDown(excerptTextView, y, paddingLeft, availableWidth, START)
                FLViewGroup.layoutDown(imageView, paddingTop, paddingLeft, availableWidth, END)
                FLViewGroup.layoutUp(imageAttributionTextView, availableHeight, paddingLeft, availableWidth, END)
                FLViewGroup.layoutDown(buttonsContainerView, paddingTop, paddingLeft, availableWidth, END)
            }
        }
    }

    /**
     * Picks the title size and the layout, then measures children in an order where each later
     * child is given the height or width the earlier ones used. The item must already be bound.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Pixel sizes of the area inside the padding, despite the names. They are compared in dp
        // below by dividing by the density.
        val contentWidthMeasureSpec = availableWidth - paddingLeft - paddingRight
        val contentHeightMeasureSpec = availableHeight - paddingTop - paddingBottom
        val density = resources.displayMetrics.density

        // Pick the title size from the content size in dp and the title length.
        val titleLength = titleTextView.text.length
        // The small title is used when the content is under 300 dp wide or 271 dp tall, or the
        // title is over 100 chars. Otherwise the title is large only when wider than 500 dp,
        // taller than 271 dp and under 60 chars. For example, 600 x 400 dp gives large for a
        // 50-char title and normal for an 80-char one. Text length is read from the title view, so
        // it reflects the last bind.
        val answer = (contentWidthMeasureSpec / density < 300 || contentHeightMeasureSpec / density < 271) || titleLength > 100
        val size =
                if (answer) {
                    R.dimen.section_post_title_small_tablet
                } else {
                    if (contentWidthMeasureSpec / density > 500
                            && contentHeightMeasureSpec / density > 271
                            && titleLength < 60) {
                        R.dimen.section_post_title_large
                    } else {
                        R.dimen.section_post_title_normal_tablet
                    }
                }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(size).toFloat())

        // Calculate which layout type is suitable
        val mainImage = item.availableImage
        imageLayout = when {
            // A missing image, unknown (zero or negative) image dimensions or an empty content
            // area all fall back to the text-only layout, before mustFullBleed is even checked.
            contentWidthMeasureSpec <= 0 || contentHeightMeasureSpec <= 0 || mainImage == null
                    || mainImage.originalWidth <= 0 || mainImage.originalHeight <= 0 ->
                ImageLayout.NO_IMAGE
            mustFullBleed -> if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
            else -> {

                // Check if image fits the top region
                val originalWidth = mainImage.originalWidth
                val originalHeight = mainImage.originalHeight
                // Height left for text if the image were scaled to the full content width. For
                // example, a 1000 x 1200 px content area and a 1600 x 900 image give 1200 - 562.5
                // = 637.5 px, about 319 dp at density 2.
                val textAreaHeightForTopImage = contentHeightMeasureSpec - originalHeight * contentWidthMeasureSpec / originalWidth.toFloat()
                // More than 240dp would be left for text under a full-width image
                val isTooSmallImage = textAreaHeightForTopImage / density > 240
                // Content area's aspect ratio is more than twice the image's
                val isAbnormalRatio = contentWidthMeasureSpec / contentHeightMeasureSpec.toFloat() / (originalWidth.toFloat() / originalHeight) > 2

                when {
                    // IMAGE_TOP needs more than 240 dp left for text, a landscape image and an
                    // image wider than a third of the content. The example above passes all three.
                    // With an 800 x 900 area, the same image leaves 450 px, 225 dp, so it does not
                    // pass. A 1200 x 400 area with a square image gives a ratio of 3 / 1 > 2 and
                    // picks IMAGE_RIGHT_FULL_HEIGHT.
                    isTooSmallImage && originalWidth > originalHeight && originalWidth > contentWidthMeasureSpec / 3f -> ImageLayout.IMAGE_TOP
                    isAbnormalRatio -> ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                    else -> ImageLayout.IMAGE_RIGHT
                }
            }
        }

        // Reset the margins
        marginParamsOf(titleTextView).setMargins(0, 0, 0, 0)
        marginParamsOf(excerptTextView).setMargins(0, 0, 0, 0)
        marginParamsOf(buttonsContainerView).setMargins(0, 0, 0, 0)

        // Measure the children for the chosen layout
        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                /*   Title         Buttons
                 *   Attribution
                 *   Excerpt
                 */
                attributionView.setInverted(false)
                setButtonInverted(flipButton, false, false)
                setButtonInverted(overflowButton, false, false)
                titleTextView.setTextColor(primaryTextColor)
                applyMargins(marginParamsOf(buttonsContainerView), gap, 0, 0, 0)
                // Buttons are measured first so the title can be measured with their width counted
                // as used, keeping the two from overlapping on the shared row.
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, widthOf(buttonsContainerView), heightMeasureSpec, 0)
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                var y = max(heightOf(buttonsContainerView), heightOf(titleTextView)) + heightOf(attributionView)
                // The excerpt gets the height left under the title/buttons row and the
                // attribution.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.FULL_BLEED -> {
                /*   Image with title, attribution and buttons over its bottom
                 *   Image attribution
                 *   Excerpt (multi-line)
                 */
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                // The darkening foreground lets the inverted attribution and buttons and the white
                // title stay readable over the image.
                attributionView.setInverted(true)
                setButtonInverted(flipButton, true, false)
                setButtonInverted(overflowButton, true, false)
                titleTextView.setTextColor(titleInvertedColor)
                marginParamsOf(excerptTextView).topMargin = gap
                applyMargins(marginParamsOf(buttonsContainerView), gap, 0, 0, gap)
                // Width is exactly the full view width, padding included, to match the (0, 0)
                // placement in onLayout. Height is capped at four fifths of the view height.
                FLViewGroup.measure(imageView, MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight * 4 / 5, MeasureSpec.AT_MOST))
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var y = heightOf(imageView) + heightOf(imageAttributionTextView)
                // The excerpt gets exactly the content width and the height left below the image
                // and credit, minus bottom padding.
                FLViewGroup.measureWithMargins(excerptTextView, MeasureSpec.makeMeasureSpec(contentWidthMeasureSpec, MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST), y + paddingBottom)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Buttons were measured first, so the attribution takes their width as used and
                // shares their row along the image bottom.
                measureChildWithMargins(attributionView, widthMeasureSpec, widthOf(buttonsContainerView), heightMeasureSpec, 0)
                measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                /*   Image (buttons over its bottom)
                 *   Title         Image attribution
                 *   Attribution   Excerpt
                 */
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                setButtonInverted(flipButton, true, false)
                setButtonInverted(overflowButton, true, false)
                titleTextView.setTextColor(primaryTextColor)
                marginParamsOf(titleTextView).topMargin = gap
                marginParamsOf(excerptTextView).topMargin = gap
                marginParamsOf(buttonsContainerView).bottomMargin = gap
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Two equal exact columns with the gap between them. For example, 1000 px of
                // content and an 8 px gap give 496 px each.
                val subColumnMs = MeasureSpec.makeMeasureSpec((contentWidthMeasureSpec - gap) / 2, MeasureSpec.EXACTLY)
                FLViewGroup.measure(attributionView, subColumnMs, heightMeasureSpec)
                var y = heightOf(attributionView)
                FLViewGroup.measureWithMargins(titleTextView, subColumnMs, 0, heightMeasureSpec, y)
                y += heightOf(titleTextView)
                // The image gets the full view width and whatever height the attribution and title
                // do not use, so the text column fits below it.
                FLViewGroup.measureWithMargins(imageView, MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, y)
                // Height left under the image, minus bottom padding, caps the right column of
                // credit and excerpt.
                val imageMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight - heightOf(imageView) - paddingBottom, MeasureSpec.AT_MOST)
                FLViewGroup.measure(imageAttributionTextView, subColumnMs, imageMeasureSpec)
                FLViewGroup.measureWithMargins(excerptTextView, subColumnMs, 0, imageMeasureSpec, heightOf(imageAttributionTextView))
            }
            ImageLayout.IMAGE_TOP -> {
                /*   Image
                 *   Image attribution
                 *   Title         Buttons
                 *   Attribution
                 *   Excerpt (multi-line)
                 */
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                setButtonInverted(flipButton, false, false)
                setButtonInverted(overflowButton, false, false)
                titleTextView.setTextColor(primaryTextColor)
                marginParamsOf(titleTextView).topMargin = gap
                applyMargins(marginParamsOf(buttonsContainerView), gap, gap, 0, 0)
                // The image is exactly the content width and at most three fifths of the content
                // height. y then accumulates the height used by each child so the next one is
                // measured into what remains.
                FLViewGroup.measure(imageView, MeasureSpec.makeMeasureSpec(contentWidthMeasureSpec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeightMeasureSpec * 3 / 5, MeasureSpec.AT_MOST))
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var y = heightOf(imageView) + heightOf(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += heightOf(attributionView)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The title takes the buttons' width as used, matching the shared row in onLayout.
                measureChildWithMargins(titleTextView, widthMeasureSpec, widthOf(buttonsContainerView), heightMeasureSpec, y)
                y += max(heightOf(buttonsContainerView), heightOf(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT -> {
                /*   Title         Buttons
                 *   Attribution
                 *   Excerpt       Image
                 *   Excerpt       Image attribution
                 */
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                setButtonInverted(flipButton, false, false)
                setButtonInverted(overflowButton, false, false)
                titleTextView.setTextColor(primaryTextColor)
                applyMargins(marginParamsOf(buttonsContainerView), gap, 0, 0, 0)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                var y = heightOf(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, widthOf(buttonsContainerView), heightMeasureSpec, y)
                y += max(heightOf(buttonsContainerView), heightOf(titleTextView))

                // The image gets at most half the content width and the height left below the title
                val imageMaxWidth = (contentWidthMeasureSpec - gap) / 2
                var imageMaxHeight = contentHeightMeasureSpec - y

                // Fit the image into that box by its aspect ratio
                val maxAspectRatio = imageMaxWidth / imageMaxHeight.toFloat()
                // Non-null here, because a null image picks NO_IMAGE before this branch can be
                // chosen.
                val imageAspectRatio = mainImage!!.aspectRatio()
                var imageHeight: Int
                var imageWidth: Int
                // A wide image fills the box width and a tall one fills its height. For example,
                // with a 496 x 300 box (ratio 1.65), a 16:9 image becomes 496 x 279 and a 3:4
                // image becomes 225 x 300.
                if (imageAspectRatio >= maxAspectRatio) {
                    imageWidth = imageMaxWidth
                    imageHeight = (imageWidth / imageAspectRatio).toInt()
                } else {
                    imageHeight = imageMaxHeight
                    imageWidth = (imageHeight * imageAspectRatio).toInt()

                    // Hide image if available space is too narrow!
                    if (imageWidth < 120) {
                        imageView.visibility = GONE
                        imageAttributionTextView.visibility = GONE
                    }
                }
                FLViewGroup.measure(imageView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY))
                // The measured size is read back and used from here on, instead of the requested
                // one.
                imageWidth = widthOf(imageView)
                imageHeight = heightOf(imageView)

                // Measure the image attribution under the image
                val attributionWidthMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST)
                FLViewGroup.measureWithMargins(
                        imageAttributionTextView, attributionWidthMeasureSpec, 0,
                        MeasureSpec.makeMeasureSpec(contentHeightMeasureSpec, MeasureSpec.AT_MOST), y + imageHeight)
                // Gives the excerpt the width left beside the image and gap, and the height of the
                // image plus its credit, so it can keep clear of the block that onLayout puts at
                // the end.
                excerptTextView.positionAt(
                        FLStaticTextView.Alignment.TOP_RIGHT, contentWidthMeasureSpec - (gap + imageWidth),
                        imageHeight + heightOf(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                /*   Title                  | Image, buttons
                 *   Attribution            | Image
                 *   Excerpt (multi-line)   | Image attribution
                 */
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                setButtonInverted(flipButton, true, false)
                setButtonInverted(overflowButton, true, false)
                titleTextView.setTextColor(primaryTextColor)
                applyMargins(marginParamsOf(buttonsContainerView), 0, gap, gap, 0)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Here the columns are AT_MOST rather than exact, so the image can come out
                // narrower than half.
                val subColumnMs = MeasureSpec.makeMeasureSpec((contentWidthMeasureSpec - gap) / 2, MeasureSpec.AT_MOST)
                val fillSpec = MeasureSpec.makeMeasureSpec(contentHeightMeasureSpec, MeasureSpec.AT_MOST)
                // The credit is measured first so the image is given the height without it. The
                // credit is then measured again at the image's actual width.
                FLViewGroup.measure(imageAttributionTextView, subColumnMs, fillSpec)
                FLViewGroup.measureWithMargins(imageView, subColumnMs, 0, fillSpec, heightOf(imageAttributionTextView))
                val imageWidth = widthOf(imageView)
                FLViewGroup.measure(imageAttributionTextView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), fillSpec)
                // Text views count the image width plus the gap as used, so they fill the other
                // column.
                val position = imageWidth + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, position, heightMeasureSpec, 0)
                var y = heightOf(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, position, heightMeasureSpec, y)
                y += heightOf(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, position, heightMeasureSpec, y)
            }
        }
        // Always reports the sizes from both specs, whatever their mode, so the content never
        // changes the view's own size.
        setMeasuredDimension(availableWidth, availableHeight)
    }
}
