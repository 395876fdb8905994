/*
 * Keeps loading, refreshing and empty flags plus a listener map in a ViewModel, so they survive
 * configuration changes.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class StateViewModel : ViewModel() {
    /**
     * Keeps track of result listeners
     */
    var itemsById: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    var loading = false
    var refreshing = false
    var empty = false
}
