package app.di

import android.app.Activity
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponent
import flipboard.activities.ActivityInjector
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings

/**
 * The app's component tree, written out by hand: application, then one retained component per
 * activity, then the activity's own component, which does the injecting.
 */
class AppComponent(val application: Application) : GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = object : ActivityRetainedComponentBuilder {
        override fun savedStateHandleHolder(holder: SavedStateHandleHolder) = this

        override fun build(): ActivityRetainedComponent = RetainedComponent()
    }

    inner class RetainedComponent : ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        private val lifecycle = RetainedLifecycleImpl()

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle

        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            private lateinit var activity: Activity

            override fun activity(activity: Activity) = apply { this.activity = activity }

            override fun build(): ActivityComponent = ActivityScope(activity)
        }
    }

    /** Injects the activities; no view model is provided through Hilt, so all go to the default factory. */
    inner class ActivityScope(val activity: Activity) : ActivityComponent, GeneratedComponent, ActivityInjector,
        DefaultViewModelFactories.ActivityEntryPoint {

        override fun injectActivity(activity: FlipboardActivity) {
            activity.flipboardManager = FlipboardManager.instance
            activity.prefs = flipboardSettings
        }

        override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
            DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(emptyMap(), NoViewModels)
    }

    private object NoViewModels : ViewModelComponentBuilder {
        override fun savedStateHandle(handle: SavedStateHandle) = this

        override fun viewModelLifecycle(lifecycle: ViewModelLifecycle) = this

        override fun build(): ViewModelComponent = throw IllegalStateException("no view model is provided through Hilt")
    }
}
