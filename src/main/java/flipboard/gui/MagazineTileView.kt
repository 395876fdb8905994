/*
 * Square tile that shows a magazine, a section or a table-of-contents entry over a background
 * image, with a title, a subtitle and small status icons. Each bind path resets the image and
 * rewrites the title, the subtitle and the icon visibilities, because one tile can be rebound with
 * different data. onMeasure forces width and height to the available width and keeps the title
 * clear of the options icon. onLayout then fills the background, stacks the title and subtitle at
 * the top left and lines up the spacer, type and private icons leftward from the bottom right.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import util.StringFormatter
import toc.MagazineGridItem

class MagazineTileView(context: Context) : FLViewGroup(context) {

    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    companion object {
        // Every bind path hides children with GONE, not INVISIBLE.
        private const val hiddenVisibility = View.GONE
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
    }

    private fun bindSection(section: TocSection, showOptions: Boolean, targetSize: Int) {
        // Reset before each new load, as in every bind path.
        backgroundImageView.reset()

        // The image comes from the user's section with a matching remoteid; a null remoteid or no
        // match leaves the URL null.
        val remoteSection = section.remoteid?.let { FlipboardManager.instance.user.getSectionById(it) }
        val availableImage = remoteSection?.imageUrl
        ImageLoader.with(context).size(targetSize).load(availableImage).into(backgroundImageView)

        // Sections never show a subtitle, so this clears text left from an earlier bind of this
        // tile.
        subtitleTextView.text = ""

        titleTextView.text = section.title

        privateIconView.visibility = View.VISIBLE

        // The type icon appears only for sections that have a rootTopic.
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else hiddenVisibility
        typeIconView.setImageResource(R.drawable.ic_personalize)

        optionsIconView.visibility = if (!showOptions) hiddenVisibility else View.VISIBLE
    }

    private fun bindMagazine(magazine: Magazine, showDetails: Boolean, showOptions: Boolean, targetSize: Int) {
        backgroundImageView.reset()
        ImageLoader.with(context).size(targetSize).load(magazine.imageURL).into(backgroundImageView)

        // Both icons start hidden, so with showDetails false no icon from a previous bind stays on
        // screen.
        privateIconView.visibility = hiddenVisibility
        typeIconView.visibility = hiddenVisibility

        subtitleTextView.text = ""

        titleTextView.text = magazine.title

        if (showDetails) {
            // The private icon shows only when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) hiddenVisibility else View.VISIBLE

            // A null owner counts as someone else's magazine and
            // shows the group icon.
            if (magazine.ownerid != FlipboardManager.instance.user.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE

                // The subtitle is the toc_magazine_byline format filled with the author's name;
                // without an author name it is cleared.
                subtitleTextView.text = if (magazine.authorDisplayName != null)
                    StringFormatter.format(resources.getString(R.string.toc_magazine_byline), magazine.authorDisplayName)
                else
                    null
            }
        }

        optionsIconView.visibility = if (showOptions) View.VISIBLE else hiddenVisibility
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Bounds are relative to this view: a width of 300 with padding 10 gives l = 10 and r =
        // 290.
        val l = paddingLeft
        var t = paddingTop
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom

        FLViewGroup.layoutFill(backgroundImageView, l, t, r, b)

        var rightIconsRightX = FLViewGroup.layoutRightAligned(optionsIconView, r, t, b, Gravity.TOP)
        // The title's right edge is r minus the value returned for the options icon, so the title
        // stops short of it; t then advances so the subtitle starts below the title.
        t += FLViewGroup.layoutDown(titleTextView, t, l, r - rightIconsRightX, Gravity.START)
        FLViewGroup.layoutDown(subtitleTextView, t, l, r, Gravity.START)

        // This drops the options-icon value and starts the bottom row from r minus the value
        // returned for the spacer.
        rightIconsRightX = r - FLViewGroup.layoutRightAligned(iconsSpacerView, r, paddingTop, b, Gravity.BOTTOM)

        // The type icon ends where the spacer begins, and the private icon sits to its left.
        rightIconsRightX -= FLViewGroup.layoutRightAligned(typeIconView, rightIconsRightX, paddingTop, b, Gravity.BOTTOM)

        FLViewGroup.layoutRightAligned(privateIconView, rightIconsRightX, paddingTop, b, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Given a width of 300, every child is measured against an exact 300 by 300 spec.
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // The tile is square: width and height both use the available width
        val measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

        measureChildView(backgroundImageView, measureSpec, measureSpec)
        measureChildView(optionsIconView, measureSpec, measureSpec)

        // The options icon's width counts as used width, so the title wraps before it runs under
        // the icon.
        measureChildWithMargins(titleTextView, measureSpec, FLViewGroup.widthOf(optionsIconView), measureSpec, 0)

        measureChildView(iconsSpacerView, measureSpec, measureSpec)
        measureChildView(typeIconView, measureSpec, measureSpec)
        measureChildView(privateIconView, measureSpec, measureSpec)

        // Despite its name, this is a sum of heights passed as height used: with a tile of 300, a
        // title of 40 and icons of 24, the subtitle gets 236.
        val usedWidth = FLViewGroup.heightOf(titleTextView) + Math.max(FLViewGroup.heightOf(typeIconView), FLViewGroup.heightOf(privateIconView))
        measureChildWithMargins(subtitleTextView, measureSpec, 0, measureSpec, usedWidth)

        // The exact spec makes the tile's own size square.
        super.onMeasure(measureSpec, measureSpec)
    }

    fun bindGridItem(magazineGridItem: MagazineGridItem, showDetails: Boolean, showOptions: Boolean, targetSize: Int) {
        // Header and create items bind nothing, so the tile keeps its previous content.
        when (magazineGridItem) {
            is MagazineGridItem.HeaderItem, is MagazineGridItem.CreateItem -> {}
            is MagazineGridItem.MagazineItem -> bindMagazine(magazineGridItem.magazine, showDetails, showOptions, targetSize)
            is MagazineGridItem.SectionItem -> bindSection(magazineGridItem.section, showOptions, targetSize)
        }
    }

    /**
     * Plain tile: an image and a title, with no subtitle and no icons.
     */
    fun bindTocSection(tocSection: TocSection, targetSize: Int) {
        backgroundImageView.reset()
        ImageLoader.with(context).size(targetSize).load(tocSection.imageURL).into(backgroundImageView)

        subtitleTextView.text = ""

        titleTextView.text = tocSection.title

        privateIconView.visibility = hiddenVisibility

        typeIconView.visibility = hiddenVisibility

        optionsIconView.visibility = hiddenVisibility
    }
}
