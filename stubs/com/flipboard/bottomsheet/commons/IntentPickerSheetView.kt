// Stand-in for the app maker's own bottom-sheet library (com.flipboard.bottomsheet.commons), which
// no registry serves: the intent picker sheet with the members the app calls. It lists the
// activities that take the intent (as the package manager resolves it), with the mixins added,
// those the filter lets through, in the sort order given; a tap on one hands it to the listener.
package com.flipboard.bottomsheet.commons

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class IntentPickerSheetView(context: Context, private val intent: Intent, titleRes: Int, private val listener: OnIntentPickedListener) : LinearLayout(context) {
    fun interface OnIntentPickedListener {
        fun onIntentPicked(activityInfo: ActivityInfo)
    }

    fun interface Filter {
        fun include(info: ActivityInfo): Boolean
    }

    /** A target of the sheet; [tag] carries what the app attached to a mixin. */
    class ActivityInfo(val icon: Drawable?, val label: String, val componentName: ComponentName, var tag: Any? = null) {
        /** The picked intent aimed at this target. */
        fun getConcreteIntent(intent: Intent): Intent = Intent(intent).setComponent(componentName)
    }

    private var filter = Filter { true }
    private var mixins: List<ActivityInfo> = emptyList()
    private var sortMethod: Comparator<ActivityInfo> = compareBy { it.label }
    private val list = ListView(context)

    /** The targets shown, in order. */
    var items: List<ActivityInfo> = emptyList()
        private set

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { setText(titleRes) })
        addView(list)
        list.setOnItemClickListener { _, _, position, _ -> listener.onIntentPicked(items[position]) }
        update()
    }

    fun setFilter(filter: Filter) {
        this.filter = filter
        update()
    }

    fun setMixins(mixins: List<ActivityInfo>) {
        this.mixins = mixins
        update()
    }

    fun setSortMethod(sortMethod: Comparator<ActivityInfo>) {
        this.sortMethod = sortMethod
        update()
    }

    private fun update() {
        val pm = context.packageManager
        val resolved = pm.queryIntentActivities(intent, 0).map {
            ActivityInfo(it.loadIcon(pm), it.loadLabel(pm).toString(), ComponentName(it.activityInfo.packageName, it.activityInfo.name))
        }
        items = (mixins + resolved).filter { filter.include(it) }.sortedWith(sortMethod)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.label })
    }
}
