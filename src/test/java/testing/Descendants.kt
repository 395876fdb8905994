package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** This view and every view under it, depth first; with [shownOnly], none under a view that is not VISIBLE. */
fun View.descendants(shownOnly: Boolean = false): List<View> = if (shownOnly && visibility != View.VISIBLE) emptyList() else
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants(shownOnly) } } ?: emptyList())

/** The first view under this one that shows [text]. */
fun View.viewWithText(text: String): TextView? = descendants().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
