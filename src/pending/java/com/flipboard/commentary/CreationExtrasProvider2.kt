/*
 * Supplies CreationExtras from the given function when present, otherwise the activity's default
 * view model creation extras.
 */
package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider2(
    private val extras: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke() = extras?.invoke() ?: activity.defaultViewModelCreationExtras
}
