/*
 * Shows the custom feed tuning screen inside a Compose bridge activity. The companion builds an
 * Intent that carries the section, item and nav-from extras, caching the item first. It can also
 * rebuild the presenter from such an Intent. ContentView reads state and topics from an
 * activity-scoped view model and starts the board info load. It routes screen callbacks to that
 * view model and finishes the activity on close, on back, or once the state reaches
 * UpdateFeedComplete.
 */
package com.flipboard.customFeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.activity.viewModels
import androidx.lifecycle.LifecycleObserver
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.ComposePresenterType
import com.flipboard.composeBridge.getItemExtra
import com.flipboard.composeBridge.getSectionExtra
import com.flipboard.composeBridge.putItemExtra
import com.flipboard.composeBridge.putNavFromExtra
import com.flipboard.composeBridge.putSectionExtra
import flipboard.model.FeedItem
import flipboard.service.ItemCache
import flipboard.service.Section

class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val item: FeedItem,
) : ComposePresenter {

    companion object {
        fun createIntent(context: Context, item: FeedItem, section: Section, navFrom: String): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, ComposePresenterType.CustomFeedsTuning)
            // The item is cached under its section before any extras are written to the Intent.
            ItemCache.cacheItem(section, item)
            intent.putSectionExtra(section)
            intent.putItemExtra(item)
            intent.putNavFromExtra(navFrom)
            return intent
        }

        /**
         * Returns null when the item extra or the section extra is missing. The item is checked
         * first, so the section is not read if the item is absent.
         */
        fun createFromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            val item = intent.getItemExtra() ?: return null
            val section = intent.getSectionExtra() ?: return null
            return CustomFeedTuningPresenter(activity, section, item)
        }
    }

    /**
     * The viewModels() delegate scopes the view model to the activity, so it outlives
     * recomposition and is created lazily on first access.
     */
    private val viewModel: CustomFeedTuningViewModel by activity.viewModels()

    /** The screen reacts to no lifecycle event. */
    override val lifecycleObserver: LifecycleObserver? = null

    @Composable
    override fun ContentView() {
        val state by viewModel.state.collectAsState()
        val topics by viewModel.topics.collectAsState()
        // Keyed on Unit, so the load runs once when ContentView enters composition; the retry
        // callback below calls the same load again on demand.
        LaunchedEffect(Unit) {
            viewModel.loadBoardInfo(item, section)
        }
        TuneCustomFeedScreen(
            state,
            topics,
            viewModel::setTopicChecked,
            { viewModel.loadBoardInfo(item, section) },
            { finishActivity() },
            viewModel::onDoneClicked,
        )
        // Close the screen once the feed update has completed.
        if (state == CustomFeedTuningUiState.UpdateFeedComplete) {
            // Inside the if, this effect starts only when the branch first enters composition, so
            // finish is called once rather than on every recomposition.
            LaunchedEffect(Unit) {
                finishActivity()
            }
        }
        // Intercepts the system back press and finishes the activity directly.
        BackHandler {
            finishActivity()
        }
    }

    private fun finishActivity() {
        activity.finish()
    }

}
