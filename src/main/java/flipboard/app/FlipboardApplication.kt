/*
 * Application class that sets up locale, screen metrics, app-wide services and ad measurement when
 * the process starts. attachBaseContext wraps the base context with the saved locale, and
 * onConfigurationChanged reapplies it and refreshes display metrics. onCreate initializes services
 * in a fixed order and registers a process-wide lifecycle observer that reports app visibility to
 * BaseContentFragment. startActivity is overridden so that launches from the application context
 * get a new task flag.
 */
package flipboard.app

import ads.ItemAdHandler
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.di.ComponentApplication
import app.di.LocaleManager
import util.ScreenUtil
import flipboard.ads.OmidAds
import flipboard.service.AppServices
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings
import flipboard.util.FlipLog
import storage.PrefsUtil
import torrilia.BaseContentFragment
import torrilia.BaseViewHolder
import flipboard.app.ErrorReporter
import torrilia.FeedSource
import torrilia.HelpNavigator
import torrilia.SdkStarter

class FlipboardApplication : ComponentApplication() {
    /**
     * Called once from onCreate with this application, so it does nothing unless it is assigned
     * before onCreate runs.
     */
    var networkConfigInitializationFunc: ((Application) -> Unit) = {}
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            BaseContentFragment.onAppVisible(this@FlipboardApplication)
        }

        // Fires when the whole process goes to the background; the hidden state is reported before
        // state is persisted.
        override fun onStop(owner: LifecycleOwner) {
            BaseContentFragment.onAppHidden(this@FlipboardApplication)
            BaseContentFragment.persist(this@FlipboardApplication)
        }
    }

    override fun attachBaseContext(base: Context) {
        // The locale is applied before super so that this context's resources reflect the saved
        // setting.
        super.attachBaseContext(LocaleManager.applySavedLocale(base, PrefsUtil.get(base, PrefsUtil.Name.flipboard_settings)))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.applySavedLocale(this, flipboardSettings)
        ScreenUtil.displayMetrics = resources.displayMetrics
    }

    override fun onCreate() {
        // Set before super.onCreate so that anything reading ScreenUtil during setup sees current
        // display metrics.
        ScreenUtil.enabled = false
        ScreenUtil.displayMetrics = resources.displayMetrics
        super.onCreate()
        networkConfigInitializationFunc(this)
        BaseViewHolder.initialize()

        AppServices.initialize(this)
        FeedSource.start(
            this,
            "APP_TOKEN_PLACEHOLDER"
        )
        HelpNavigator.setup(this)
        // Default verification is turned off here, and Omid errors are sent to ErrorReporter.
        OmidAds.initialize(this, FlipboardManager.instance.appVersion, false) { throwable, message ->
            ErrorReporter.report(throwable, message)
        }
        SdkStarter.start(
            this,
            "APP_ID_PLACEHOLDER"
        )

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        ItemAdHandler.register(this)
    }

    override fun startActivity(intent: Intent) {
        // Created only to attach a stack trace to the warning.
        val exception = IllegalArgumentException("Activity started from application context")
        if (FlipLog.main.isEnabled) {
            Log.w(
                FlipLog.tag,
                "Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash",
                exception
            )
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context; without it the launch throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }
    lateinit var manager: FlipboardManager
}
