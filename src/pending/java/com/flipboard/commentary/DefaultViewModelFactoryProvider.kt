package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Provides the default ViewModelProvider factory for the given activity.
 */
class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Reads the factory from the activity at call time, not at construction.
        return this.activity.getDefaultViewModelProviderFactory()
    }
}
