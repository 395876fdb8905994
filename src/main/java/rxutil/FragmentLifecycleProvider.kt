/*
 * Supplies a stream of fragment lifecycle events for binding subscriptions.
 */
package rxutil

import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable

interface FragmentLifecycleProvider {
    fun lifecycleEvents(): Observable<FragmentEvent>
}
