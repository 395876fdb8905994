package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver
import flipboard.core.R

interface ComposePresenter {
    /**
     * Observer registered on the hosting activity's lifecycle, if any. The activity removes it
     * again on destroy, so it must be the same instance on every read.
     */
    val lifecycleObserver: LifecycleObserver?

    fun enterTransition(activity: Activity, animated: Boolean) {
        // When animated, the screen fades in. Otherwise it slides up from the bottom. The screen
        // below stays in place either way.
        activity.overridePendingTransition(
            if (animated) R.anim.fade_in else R.anim.slide_in_from_bottom,
            R.anim.stay)
    }

    fun exitTransition(activity: Activity, animated: Boolean) {
        // Mirrors enterTransition: fades out when animated, otherwise slides down to the bottom.
        activity.overridePendingTransition(
            R.anim.stay,
            if (animated) R.anim.fade_out else R.anim.slide_out_to_bottom)
    }

    /**
     * Renders UI content of this presenter to a Compose view tree.
     */
    @Composable
    fun ContentView()

    /**
     * Whether the hosting activity applies extra handling to its content view after setting the content.
     */
    val hasContentView: Boolean
        get() = false
}
