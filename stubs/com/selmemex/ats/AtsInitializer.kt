// Part of the identity SDK stand-in (see LRAtsManager): started with the app through the startup
// provider (declared in the manifest), it hands the application context to the SDK.
package com.selmemex.ats

import android.content.Context
import androidx.startup.Initializer

class AtsInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        LRAtsManager.context = context.applicationContext
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
