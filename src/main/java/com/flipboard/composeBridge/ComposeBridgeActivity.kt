/*
 * Hosts one Compose screen chosen from an intent: onCreate resolves a ComposePresenterType, builds
 * the matching presenter, and finishes at once if none is built. Otherwise the presenter's
 * lifecycle observer is attached, its enter transition played and its ContentView set as content;
 * finish plays its exit transition and onDestroy detaches the observer. Callers build intents with
 * createIntent, which stores the type as an ordinal extra.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.flipboard.commentary.CommentaryPresenter
import com.flipboard.customFeed.CustomFeedPresenter
import com.flipboard.customFeed.CustomFeedTuningPresenter
import com.flipboard.flip.ItemFlipPresenter
import ui.createmagazine.CreateMagazinePresenter
import util.CollectionUtil

/**
 * The activity delegates content presentation to a [ComposePresenter] per [ComposePresenterType].
 */
open class ComposeBridgeActivity : BaseComposeBridgeActivity() {
    private lateinit var presenterType: ComposePresenterType
    private var presenter: ComposePresenter? = null

    override fun getScreenName(): String {
        // Reads the lateinit presenterType, so it is valid only after onCreate resolved it;
        // CustomFeedsTuning, for example, gives compose_bridge_customfeedstuning.
        return "compose_bridge_${presenterType.name.lowercase()}"
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the presenter's transition replaces the exit animation; when
        // onCreate finished early, presenter is still null and no exit transition runs.
        presenter?.exitTransition(this, flipboardManager.shouldAnimateTransitions())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenterType = resolvePresenterType(intent)

        val newPresenter = when (presenterType) {
            ComposePresenterType.Commentary -> CommentaryPresenter.createPresenterFromIntent(this, intent)
            ComposePresenterType.CustomFeeds -> CustomFeedPresenter.fromIntent(this, intent)
            ComposePresenterType.CustomFeedsTuning -> CustomFeedTuningPresenter.createFromIntent(this, intent)
            ComposePresenterType.ItemFlip -> ItemFlipPresenter.fromIntent(this, intent)
            ComposePresenterType.MagazineCreateOrEdit -> CreateMagazinePresenter.createPresenter(this, intent)
        }
        // Without a presenter the activity closes before any observer, transition or content is
        // set up.
        if (newPresenter == null) {
            finish()
            return
        }
        presenter = newPresenter
        // This is removed again in onDestroy, so lifecycleObserver must be the same instance on
        // every read.
        newPresenter.lifecycleObserver?.let { lifecycle.addObserver(it) }
        newPresenter.enterTransition(this, flipboardManager.shouldAnimateTransitions())

        setContent {
            newPresenter.ContentView()
        }

        // Only presenters that opt in through hasContentView, which defaults to false, get the
        // activity's content view passed to CollectionUtil.fitToView.
        if (newPresenter.hasContentView) {
            val contentView = contentView
            CollectionUtil.fitToView(this, contentView)
        }
    }

    override fun onDestroy() {
        val currentPresenter = presenter
        // Presenter is null if onCreate finished early, so nothing is removed then.
        currentPresenter?.lifecycleObserver?.let { lifecycle.removeObserver(it) }
        super.onDestroy()
    }

    /**
     * Open so subclasses can choose the type without the intent extra. Something shared with the
     * app (ACTION_SEND) is flipped.
     */
    protected open fun resolvePresenterType(intent: Intent): ComposePresenterType =
        if (intent.action == Intent.ACTION_SEND) ComposePresenterType.ItemFlip else readPresenterType(intent)

    companion object {
        fun createIntent(context: Context, presenterType: ComposePresenterType): Intent {
            return Intent(context, ComposeBridgeActivity::class.java).apply {
                writePresenterType(this, presenterType)
            }
        }

        private fun writePresenterType(intent: Intent, value: ComposePresenterType) {
            // Stored by ordinal, so reordering ComposePresenterType entries changes which
            // presenter an already built intent opens; ItemFlip, for example, is written as 3.
            intent.putExtra("extra_presenter_type", value.ordinal)
        }

        private fun readPresenterType(intent: Intent): ComposePresenterType {
            // A missing extra reads as -1, and that or any out-of-range ordinal maps to null, so
            // requireNotNull throws IllegalArgumentException instead of picking a default.
            return requireNotNull(
                ComposePresenterType.entries.getOrNull(intent.getIntExtra("extra_presenter_type", -1))
            )
        }
    }
}
