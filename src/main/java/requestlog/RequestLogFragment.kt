/*
 * Lists the request log of the HTTP manager in a plain text list. Each row is an Entry's toString.
 */
package requestlog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.LifecycleFragment
import flipboard.service.FlipboardManager

/** The app's latest HTTP requests, newest first. */
class RequestLogFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            // The list is a copy taken once at creation, reversed to show newest first. It does
            // not update as new requests are logged.
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1,
                FlipboardManager.instance.httpManager.requestLog.list.asReversed())
        }
}
