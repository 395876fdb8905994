/*
 * Supplies the activity's default ViewModelProvider.Factory, read again on every invocation.
 */
package com.flipboard.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
