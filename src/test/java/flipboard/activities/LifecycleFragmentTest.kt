/*
 * Robolectric tests that host small LifecycleFragment and PageFragment subclasses in a
 * FlipboardActivity and check what they report. The first test subscribes to the fragment's
 * lifecycle events and to an endless stream bound to it before the fragment is added. It then
 * drives the activity to destruction and checks the full event sequence, what a subscriber
 * arriving after start sees, and that the bound stream completes only at the end. The second test
 * adds two page fragments, one with its user-visible hint cleared, and checks which display hints
 * reach their views as the activity pauses and resumes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.trello.rxlifecycle4.android.FragmentEvent.ATTACH
import com.trello.rxlifecycle4.android.FragmentEvent.CREATE
import com.trello.rxlifecycle4.android.FragmentEvent.CREATE_VIEW
import com.trello.rxlifecycle4.android.FragmentEvent.DESTROY
import com.trello.rxlifecycle4.android.FragmentEvent.DESTROY_VIEW
import com.trello.rxlifecycle4.android.FragmentEvent.DETACH
import com.trello.rxlifecycle4.android.FragmentEvent.START
import com.trello.rxlifecycle4.android.FragmentEvent.STOP
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rxutil.LifecycleBinder

@RunWith(RobolectricTestRunner::class)
class LifecycleFragmentTest {
    /**
     * A bare subclass, so Robolectric has a concrete FlipboardActivity to build.
     */
    class Screen : FlipboardActivity()

    class Page : LifecycleFragment() {
        /**
         * Returning a real view makes the fragment pass through CREATE_VIEW and DESTROY_VIEW.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = FrameLayout(inflater.context)
    }

    @Test
    fun emitsItsLifecycleAndEndsBoundStreamsAtDestroy() {
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val page = Page()
        // Subscribed before the fragment is attached, so it records every event from ATTACH on.
        val events = page.lifecycleEvents().test()
        // Observable.never never completes on its own, so any completion can come only from the
        // lifecycle binding.
        val bound = Observable.never<Int>().compose(LifecycleBinder.bindFragmentLifecycle(page)).test()
        // commitNow runs the add synchronously, so the fragment is attached and started before the
        // next assertion.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        assertSame(controller.get(), page.hostActivity)
        // a late subscriber learns the current state first
        val late = page.lifecycleEvents().test()
        page.startActivity(Intent(Intent.ACTION_VIEW))
        // The intent started through the fragment carries the host activity's launch extra, so the
        // call went through the host rather than straight to the context.
        assertTrue(shadowOf(controller.get()).nextStartedActivity.getBooleanExtra("launched_by_flipboard_activity", false))
        bound.assertNotComplete()

        controller.pause().stop().destroy()
        events.assertValues(ATTACH, CREATE, CREATE_VIEW, START, STOP, DESTROY_VIEW, DESTROY, DETACH)
        // The late subscriber gets START first: the current state, followed by the events still to
        // come.
        late.assertValues(START, STOP, DESTROY_VIEW, DESTROY, DETACH)
        bound.assertComplete()
    }

    /**
     * Records every hint passed to onDisplayHint, in order, so the test can read what the fragment
     * sent.
     */
    class HintView(context: Context) : FrameLayout(context) {
        val hints = mutableListOf<Int>()
        override fun onDisplayHint(hint: Int) {
            hints += hint
        }
    }

    class Tab : PageFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = HintView(inflater.context)
    }

    /**
     * Fragment.userVisibleHint is deprecated; the suppression covers its uses below.
     */
    @Suppress("DEPRECATION")
    @Test
    fun pagesTellTheirViewsWhenShownOrHiddenOnlyWhileUserVisible() {
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val shown = Tab()
        // The hint is cleared before the fragment is added, so it is never user-visible while
        // resumed.
        val hidden = Tab().apply { userVisibleHint = false }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, shown).add(android.R.id.content, hidden).commitNow()
        controller.pause()
        // The shown tab's view got VISIBLE when it came up and INVISIBLE when the activity paused.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), (shown.view as HintView).hints)
        assertEquals(emptyList<Int>(), (hidden.view as HintView).hints)
        controller.resume()
        // Turning the hint on after resume sends exactly one VISIBLE to the view.
        hidden.userVisibleHint = true
        assertEquals(listOf(View.VISIBLE), (hidden.view as HintView).hints)
    }
}
