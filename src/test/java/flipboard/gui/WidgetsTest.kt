/*
 * Checks two small gui helpers under Robolectric. EndlessScrollListener should fire its callback
 * once scrolling passes a threshold near the end, and not again until the adapter grows.
 * InputValidator should answer with whatever its check returns. Rows gives every row a fixed
 * height of 10 pixels, so a 100-pixel list shows ten rows and each 10-pixel scroll moves the view
 * by exactly one row.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * count is mutable so the test can grow the list; each change must be followed by
     * notifyDataSetChanged.
     */
    private class Rows(var count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 10) }) {}
    }

    @Test
    fun endlessScrollLoadsOncePastTheThresholdUntilTheListGrows() {
        val list = RecyclerView(ApplicationProvider.getApplicationContext())
        val layoutManager = LinearLayoutManager(list.context)
        val rows = Rows(20)
        var loads = 0
        list.layoutManager = layoutManager
        list.adapter = rows
        list.addOnScrollListener(EndlessScrollListener(layoutManager) { loads++ })
        // The list has no parent to size it, so this forces an exact 100 x 100 layout. It runs
        // again after the data changes so the new rows are laid out before scrolling.
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 100, 100)
        }
        layout()
        list.scrollBy(0, 60) // rows 6..15 shown: 15 + 5 is not past 20
        assertEquals(0, loads)
        list.scrollBy(0, 10) // row 16 shown
        list.scrollBy(0, 10)
        // Two steps past the threshold still give one load, because the listener does not fire
        // again while the list has not grown.
        assertEquals(1, loads)
        rows.count = 30
        rows.notifyDataSetChanged()
        layout()
        list.scrollBy(0, 10) // the list grew: loading ends, row 18 + 5 is not past 30
        assertEquals(1, loads)
        list.scrollBy(0, 80) // row 26
        // After 80 more pixels the last row shown is 26, and 26 + 5 is past 30, so a second load
        // fires.
        assertEquals(2, loads)
    }

    @Test
    fun inputValidatorAnswersWithItsCheck() {
        val nonBlank = InputValidator("required") { !it.isBlank() }
        assertTrue(nonBlank.isValid("jane"))
        // A string of only whitespace fails the check because isBlank is true for it.
        assertFalse(nonBlank.isValid(" "))
        assertFalse(InputValidator("never", AlwaysFalse).isValid(""))
    }
}
