package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies view-model creation extras, preferring the optional override over the activity's
 * defaults.
 */
class CreationExtrasProvider(
    private val extrasOverride: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Falls back to the activity's extras when there is no override or it yields null.
        return extrasOverride?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
