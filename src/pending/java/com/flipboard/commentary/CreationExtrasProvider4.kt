/*
 * Supplies CreationExtras, preferring the given producer and falling back to the activity's
 * defaults.
 */
package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Provides the CreationExtras for the given activity.
 */
class CreationExtrasProvider4(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The fallback applies only when no producer was given, since the producer's result is
        // non-null.
        return this.extrasProducer?.invoke() ?: this.activity.getDefaultViewModelCreationExtras()
    }
}
