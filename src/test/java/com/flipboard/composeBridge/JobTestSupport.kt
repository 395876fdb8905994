package com.flipboard.composeBridge

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import flipboard.service.ConfigManager
import testing.idleUntil
import testing.signInSeedReader

/** Signs in the stand-in's reader (with config.json in, as the app has it after its start) and opens the screen of [intent]. */
fun launchSignedIn(intent: () -> Intent): ActivityScenario<ComposeBridgeActivity> {
    idleUntil { ConfigManager.getConfig().refetchSectionsAndConfigJSONBackgroundDuration == 3600L }
    signInSeedReader()
    return ActivityScenario.launchActivityForResult(intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun ComposeTestRule.waitForText(text: String) = waitUntil(30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }


/** Waits until the screen of [scenario] closes itself, running the main thread's tasks meanwhile. */
fun ComposeTestRule.waitUntilFinished(scenario: ActivityScenario<ComposeBridgeActivity>) {
    lateinit var activity: ComposeBridgeActivity
    scenario.onActivity { activity = it }
    idleUntil {
        waitForIdle()
        activity.isFinishing
    }
}
