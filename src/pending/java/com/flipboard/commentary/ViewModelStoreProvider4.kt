package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Provides the view model store for the given activity.
 */
class ViewModelStoreProvider4(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Reads the store when called, not when the provider is created.
        return this.activity.getViewModelStore()
    }
}
