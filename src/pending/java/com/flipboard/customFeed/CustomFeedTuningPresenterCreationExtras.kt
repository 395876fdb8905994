/*
 * Supplies view model creation extras from the optional producer, falling back to the activity
 * defaults when the producer is absent or returns null.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CustomFeedTuningPresenterCreationExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
