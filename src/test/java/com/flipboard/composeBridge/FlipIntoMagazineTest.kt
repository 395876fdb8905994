/*
 * Compose UI check of sharing a page link into the app and flipping it into existing magazines.
 * flipInto opens the share screen signed in and waits until the view model has fetched the page as
 * a selected website. It then picks the magazine by title and waits for the activity to finish.
 * Afterwards the test reads the first stored item of each magazine from the fake server.
 */
package com.flipboard.composeBridge

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.flipboard.flip.CreateFlipViewModel
import com.flipboard.flip.FlipStatus
import com.flipboard.flip.ItemFlipPresenter
import flapserver.FlapServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlipIntoMagazineTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    /** Shares the page's link with the app and flips it into the magazine titled [magazine]. */
    private fun flipInto(magazine: String, inPicker: () -> Unit = {}) {
        launchSignedIn { ItemFlipPresenter.urlShareIntent(ApplicationProvider.getApplicationContext(), "Look: https://example.com/rockets", null, "test", null) }.use { scenario ->
            compose.waitUntil(10_000) {
                var fetched = false
                scenario.onActivity { fetched = ViewModelProvider(it)[CreateFlipViewModel::class.java].composeState.value is FlipStatus.SelectedWebsite }
                fetched
            }
            compose.waitForText(magazine)
            // inPicker runs while the picker is shown and before a magazine is picked, so checks
            // of the picker's first state go here.
            inPicker()
            // performScrollTo brings a magazine lying outside the visible list into view before
            // the click.
            compose.onNodeWithText(magazine).performScrollTo().performClick()
            compose.waitUntilFinished(scenario)
        }
    }

    @Test
    fun sharedLinkIsFlippedIntoTwoMagazines() {
        flipInto("WEEKEND READS")
        // before any search, the picker offers a new magazine
        flipInto("GADGETS") { compose.onNodeWithText("NEW MAGAZINE").assertExists() }
        listOf("magazine/1", "magazine/2").forEach { magazine ->
            val flipped = flap.server.items(magazine).first()
            // Each magazine's first item must carry only the URL from the shared text, without the
            // words before it, and the signed-in reader's display name as author.
            assertEquals("https://example.com/rockets", flipped["sourceURL"].toString().trim('"'))
            assertEquals("Rea Der", flipped["authorDisplayName"].toString().trim('"'))
        }
    }
}
