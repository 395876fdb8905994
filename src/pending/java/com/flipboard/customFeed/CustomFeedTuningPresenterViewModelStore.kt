/*
 * A zero-argument supplier that returns the activity's view model store, scoping view models to
 * that activity.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class CustomFeedTuningPresenterViewModelStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
