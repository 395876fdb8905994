/*
 * Builds the dependency graph Hilt asks for without generated code. AppComponent hands out a
 * retained-component builder, and each RetainedComponent hands out a builder that makes an
 * ActivityScope for one activity. ActivityScope injects by setting fields on the activity
 * directly, and gives Hilt's view-model factory the lazily built viewModels map. branchProvider,
 * flapService and viewModels are lazy fields of the outer AppComponent. They are created on first
 * use and then shared by every retained and activity component made from it.
 */
package app.di

import android.app.Activity
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.mentions.MentionsRepository
import com.flipboard.commentary.CommentaryRepository
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.FlipsCommentaryViewModel
import com.flipboard.commentary.LikesCommentaryViewModel
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgeActivityBinder
import com.flipboard.composeBridge.ComposeBridgeInjector
import com.flipboard.customFeed.CustomFeedRepository
import com.flipboard.customFeed.CustomFeedTuningViewModel
import com.flipboard.customFeed.CustomFeedTuningViewModelKey
import com.flipboard.customFeed.CustomFeedViewModel
import com.flipboard.customFeed.CustomFeedViewModelKey
import com.flipboard.customFeed.SourcesRepository
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.flip.CreateFlipViewModel
import com.flipboard.flip.MagazinePickerViewModel
import com.flipboard.flip.UserRepository
import com.flipboard.mentions.MentionsViewModel
import com.flipboard.networking.flap.FlapService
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
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchLaunchActivity
import com.flipboard.branch.BranchLaunchInjector
import com.flipboard.branch.BranchProvider
import dagger.hilt.internal.GeneratedComponent
import flipboard.activities.AccountLoginActivity
import flipboard.activities.AccountLoginCallback
import flipboard.activities.ActivityInjector
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FirstLaunchCoverActivityInjector
import flipboard.activities.FirstLaunchCoverMembersInjector
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.SectionActivityInjector
import javax.inject.Provider
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings
import flipboard.service.userSettings

/**
 * The app's component tree, written out by hand: application, then one retained component per
 * activity, then the activity's own component, which does the injecting.
 */
class AppComponent(val application: Application) : GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

    /** The app's deep links: the SDK's, unless config.json's minimum app version turns them off. */
    val branchProvider: BranchProvider by lazy { BranchProviderFactory().createBranchProvider(BranchHelper(application), flipboardSettings) }

    /**
     * The saved-state holder is ignored. Each build returns a new RetainedComponent with its own
     * lifecycle.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = object : ActivityRetainedComponentBuilder {
        override fun savedStateHandleHolder(holder: SavedStateHandleHolder) = this

        override fun build(): ActivityRetainedComponent = RetainedComponent()
    }

    /**
     * It is inner so that the ActivityScope it builds can reach the enclosing AppComponent's lazy
     * fields.
     */
    inner class RetainedComponent : ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        /**
         * A single lifecycle per retained component, returned unchanged on every call.
         */
        private val lifecycle = RetainedLifecycleImpl()

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle

        /**
         * Each call gives a new builder. Because activity is lateinit, calling build before
         * activity() throws UninitializedPropertyAccessException.
         */
        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            private lateinit var activity: Activity

            override fun activity(activity: Activity) = apply { this.activity = activity }

            override fun build(): ActivityComponent = ActivityScope(activity)
        }
    }

    /** Injects the activities; the view models of [viewModels] come through Hilt, the others from the default factory. */
    inner class ActivityScope(val activity: Activity) : ActivityComponent, GeneratedComponent, ActivityInjector,
        BranchLaunchInjector, AccountLoginCallback, FirstLaunchCoverActivityInjector, ComposeBridgeInjector, SectionActivityInjector,
        DefaultViewModelFactories.ActivityEntryPoint {

        /**
         * The compose bridge first gets the common activity fields, then its session service from
         * the FlipboardManager singleton.
         */
        override fun inject(composeBridgeActivity: ComposeBridgeActivity) {
            injectActivity(composeBridgeActivity)
            ComposeBridgeActivityBinder.setSessionService(composeBridgeActivity, FlipboardManager.instance)
        }

        /**
         * This is the common injection that the other inject methods reuse: it sets the manager
         * singleton and the app-wide settings on the activity.
         */
        override fun injectActivity(activity: FlipboardActivity) {
            activity.flipboardManager = FlipboardManager.instance
            activity.prefs = flipboardSettings
        }

        /**
         * Only the deep-link provider is set here, and injectActivity is not called. The first
         * call creates the lazy provider.
         */
        override fun inject(branchLaunchActivity: BranchLaunchActivity) {
            branchLaunchActivity.branchProvider = branchProvider
        }

        override fun onAccountLogin(accountLoginActivity: AccountLoginActivity) = injectActivity(accountLoginActivity)

        override fun injectSectionActivity(activity: SectionActivity) = injectActivity(activity)

        /**
         * The cover activity needs the common fields and also the branch provider, which is passed
         * in through its members injector.
         */
        override fun injectFirstLaunchCover(activity: FirstLaunchCoverActivity) {
            injectActivity(activity)
            FirstLaunchCoverMembersInjector.injectBranch(activity, branchProvider)
        }

        /**
         * Reading viewModels.keys builds the lazy map, and with it the Class.forName lookups.
         * associateWith marks every class in the map true, so Hilt's factory sends each of them to
         * ViewModels.
         */
        override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
            DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModels.keys.associateWith { true }, ViewModels())
    }

    /** The one coroutine client of the flap server, shared by the repositories. */
    private val flapService by lazy { FlapService() }

    /** The view models that Hilt makes, by class, each over the app's repositories. */
    private val viewModels: Map<Class<*>, Provider<ViewModel>> by lazy {
        // Each Provider builds a new view model, with new repositories, on every get; only
        // flapService is shared among them. The two custom-feed keys are found at runtime by class
        // name, and Class.forName throws ClassNotFoundException if a name matches no class.
        mapOf(
            AccountLoginActivity.AccountLoginViewModel::class.java to Provider { AccountLoginActivity.AccountLoginViewModel(branchProvider) },
            CommentaryViewModel::class.java to Provider { CommentaryViewModel(CommentaryRepository(flapService)) },
            LikesCommentaryViewModel::class.java to Provider { LikesCommentaryViewModel(CommentaryRepository(flapService)) },
            FlipsCommentaryViewModel::class.java to Provider { FlipsCommentaryViewModel(CommentaryRepository(flapService)) },
            MentionsViewModel::class.java to Provider { MentionsViewModel(MentionsRepository(flapService)) },
            CreateFlipViewModel::class.java to Provider {
                // The user is read again on each call, so these lambdas see the user current at
                // that moment rather than the one when the view model was made.
                val user = { FlipboardManager.instance.user }
                // The name falls back to the empty string when there is no flipboard account, the
                // email may be null, and the third argument is a lambda that always returns null.
                CreateFlipViewModel(flapService, { user().getAccount("flipboard")?.name.orEmpty() }, { null }, UserRepository(),
                    { user().getAccount("flipboard")?.email }, { user().hasVerifiedEmail() })
            },
            MagazinePickerViewModel::class.java to Provider {
                // The service and uid are looked up again on each call. blockingFirst holds the
                // calling thread until the first response arrives and rethrows if the request
                // fails.
                val api = { FlipboardManager.instance.flapClient.getFlapService() }
                val uid = { FlipboardManager.instance.user.uid }
                MagazinePickerViewModel({ api().getMagazines(uid()).blockingFirst().magazines },
                    { api().getContributorMagazines(uid()).blockingFirst().magazines }, userSettings)
            },
            Class.forName(CustomFeedViewModelKey.getViewModelKey()) to Provider {
                CustomFeedViewModel(SourcesRepository(flapService), CustomFeedRepository(flapService), WebdomainRepository())
            },
            Class.forName(CustomFeedTuningViewModelKey.getViewModelKey()) to Provider { CustomFeedTuningViewModel(CustomFeedRepository(flapService)) },
        )
    }

    /**
     * Both setters ignore their argument and return the builder itself, so the saved-state handle
     * and the lifecycle never reach the view models.
     */
    private inner class ViewModels : ViewModelComponentBuilder {
        override fun savedStateHandle(handle: SavedStateHandle) = this

        override fun viewModelLifecycle(lifecycle: ViewModelLifecycle) = this

        /**
         * Each build returns a component backed by the same shared viewModels map.
         */
        override fun build(): ViewModelComponent = object : ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
            override fun getHiltViewModelMap(): Map<Class<*>, Provider<ViewModel>> = viewModels

            // No assisted view models are registered, so the assisted map is always empty.
            override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = emptyMap()
        }
    }
}
