/*
 * Base fragment that republishes its own lifecycle callbacks as FragmentEvent values through a
 * relay, so subscribers can tie work to this fragment. Creation events (ATTACH, CREATE, START,
 * CREATE_VIEW) are emitted after the super call, and teardown events (STOP, DESTROY_VIEW, DESTROY,
 * DETACH) before it. It also routes toolbar menu clicks to onOptionsItemSelected and marks every
 * intent it starts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.jakewharton.rxrelay2.BehaviorRelay
import com.trello.rxlifecycle4.android.FragmentEvent
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import rxutil.FragmentLifecycleProvider

open class LifecycleFragment : Fragment(), FragmentLifecycleProvider {
    /**
     * A BehaviorRelay replays the latest event to each new subscriber, so a late subscriber still
     * learns the current stage.
     */
    private val lifecycleSubject = BehaviorRelay.create<FragmentEvent>()

    val flipboardActivity: FlipboardActivity?
        get() = hostActivity

    val hostActivity: FlipboardActivity?
        get() {
            // Null when no activity is attached; the cast throws if the host is not a
            // FlipboardActivity.
            return activity as FlipboardActivity?
        }

    /**
     * True if fragment is actually in "onDetach()" step that cannot be reverted;
     * False means not yet detached or attached again
     */
    private var isDetached = false

    private fun onToolbarMenuItem(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun lifecycleEvents(): Observable<FragmentEvent> =
        Observable.fromPublisher(lifecycleSubject.toFlowable(BackpressureStrategy.LATEST))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        isDetached = false
        lifecycleSubject.accept(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.accept(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.accept(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.accept(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Set before DETACH is emitted, and onAttach clears it again if the fragment is
        // reattached.
        isDetached = true
        lifecycleSubject.accept(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.accept(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.accept(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.accept(FragmentEvent.CREATE_VIEW)
        // Only fragments that declared an options menu route toolbar clicks.
        if (hasOptionsMenu()) {
            // Prefers a toolbar with id toolbar inside this fragment's view and falls back to the
            // host activity's flToolbar; if neither exists, no listener is set.
            val toolbar = view.findViewById<FLToolbar>(R.id.toolbar) ?: hostActivity ?.flToolbar
            toolbar ?.setOnMenuItemClickListener { item: MenuItem -> onToolbarMenuItem(item) }
        }
    }

    override fun startActivity(intent: Intent) {
        // An existing value of the flag is left as it is.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
