/*
 * Supplies the activity's ViewModelStore, read again on every invocation.
 */
package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
