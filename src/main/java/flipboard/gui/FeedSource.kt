package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.util.ImageLoader
import util.setTextOrGone

/**
 * The rows of a list of sources (accounts, services, a service's folders and feeds), after the
 * [header] row if one is given: a header names a group; a row shows its image, title and second
 * line. [roundIcons] crops every image to a circle, as a row with clipRound does.
 */
class FeedSource(
    private val context: Context,
    items: List<ContentDrawerListItem>?,
    private val header: ContentDrawerListItem?,
    private val roundIcons: Boolean,
) : BaseAdapter() {
    private val items = ArrayList(listOfNotNull(header) + items.orEmpty())

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items.clear()
        this.items.addAll(listOfNotNull(header) + items)
        notifyDataSetChanged()
    }

    fun addItem(item: ContentDrawerListItem) {
        items.add(item)
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (items[position].isHeader) 1 else 0

    override fun isEnabled(position: Int) = !items[position].isHeader

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val layout = if (item.isHeader) R.layout.content_drawer_header else R.layout.content_drawer_row
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        view.findViewById<TextView>(R.id.title).text = item.title
        if (!item.isHeader) {
            setTextOrGone(view.findViewById(R.id.description), item.description)
            val image = view.findViewById<ImageView>(R.id.image)
            val request = ImageLoader.with(context).load(item.icon).placeholder(R.drawable.avatar_default)
            if (roundIcons || (item as? ContentDrawerListItemBase)?.clipRound == true) request.circleCrop()
            request.into(image)
        }
        return view
    }
}
