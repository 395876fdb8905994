package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore when the last visible item is within 5 of the end. The loading flag blocks
 * further calls until the item count grows.
 */
class EndlessScrollListener(private val layoutManager: RecyclerView.LayoutManager,
                            private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var startingPageIndex = 0

    private var loading = true

    /**
     * Example: with 20 items, position 15 gives 15 + 5 = 20, not > 20, so nothing happens.
     * Position 16 triggers a load.
     */
    private val visibleThreshold = 5

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Other layout managers keep 0 here, so they load only while fewer than 5 items exist.
        var lastVisibleItemPosition = 0

        when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                // get maximum element within the list
                lastVisibleItemPosition = lastVisibleItemPositions.maxOrNull() ?: 0
            }
            is LinearLayoutManager -> {
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            }
        }

        val totalItemCount = layoutManager.itemCount

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex
            this.previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                // An emptied list waits for items to arrive before requesting more.
                this.loading = true
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            loading = true
            currentPage++
            onLoadMore()
        }
    }

    // Resets the paging state
    fun reset() {
        currentPage = startingPageIndex
        previousTotalItemCount = 0
        // Starts as loading, so no request is made until the count grows past 0.
        loading = true
    }
}
