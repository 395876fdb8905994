package app.di

import android.app.Application
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Base of the application: it holds the app's component, which the activities' injection glue
 * reaches through the application.
 */
abstract class ComponentApplication : Application(), GeneratedComponentManager<Any> {
    private val component by lazy { AppComponent(this) }

    override fun generatedComponent(): Any = component
}
