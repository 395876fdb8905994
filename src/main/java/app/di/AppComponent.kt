package app.di

import android.app.Activity
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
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
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchLaunchActivity
import com.flipboard.branch.BranchLaunchInjector
import com.flipboard.branch.BranchProvider
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponent
import flipboard.activities.AccountLoginActivity
import flipboard.activities.AccountLoginCallback
import flipboard.activities.ActivityInjector
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FirstLaunchCoverActivityInjector
import flipboard.activities.FirstLaunchCoverMembersInjector
import flipboard.activities.FlipboardActivity
import javax.inject.Provider
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings

/**
 * The app's component tree, written out by hand: application, then one retained component per
 * activity, then the activity's own component, which does the injecting.
 */
class AppComponent(val application: Application) : GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

    /** The app's deep links: the SDK's, unless config.json's minimum app version turns them off. */
    val branchProvider: BranchProvider by lazy { BranchProviderFactory().createBranchProvider(BranchHelper(application), flipboardSettings) }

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

    /** Injects the activities; the login screen's view model comes from here, the others from the default factory. */
    inner class ActivityScope(val activity: Activity) : ActivityComponent, GeneratedComponent, ActivityInjector,
        BranchLaunchInjector, AccountLoginCallback, FirstLaunchCoverActivityInjector, DefaultViewModelFactories.ActivityEntryPoint {

        override fun injectActivity(activity: FlipboardActivity) {
            activity.flipboardManager = FlipboardManager.instance
            activity.prefs = flipboardSettings
        }

        override fun inject(branchLaunchActivity: BranchLaunchActivity) {
            branchLaunchActivity.branchProvider = branchProvider
        }

        override fun onAccountLogin(accountLoginActivity: AccountLoginActivity) = injectActivity(accountLoginActivity)

        override fun injectFirstLaunchCover(activity: FirstLaunchCoverActivity) {
            injectActivity(activity)
            FirstLaunchCoverMembersInjector.injectBranch(activity, branchProvider)
        }

        override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
            DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModels.keys.associateWith { true }, ViewModels())
    }

    private val viewModels: Map<Class<*>, Provider<ViewModel>> = mapOf(
        AccountLoginActivity.AccountLoginViewModel::class.java to Provider { AccountLoginActivity.AccountLoginViewModel(branchProvider) }
    )

    private inner class ViewModels : ViewModelComponentBuilder {
        override fun savedStateHandle(handle: SavedStateHandle) = this

        override fun viewModelLifecycle(lifecycle: ViewModelLifecycle) = this

        override fun build(): ViewModelComponent = object : ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
            override fun getHiltViewModelMap() = viewModels

            override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = emptyMap()
        }
    }
}
