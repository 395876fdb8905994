/*
 * A zero-argument supplier that returns the activity's default view model provider factory on each
 * call.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class CustomFeedTuningPresenterViewModelFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
