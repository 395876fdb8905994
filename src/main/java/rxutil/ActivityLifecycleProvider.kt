/*
 * Supplies a stream of activity lifecycle events for binding subscriptions.
 */
package rxutil

import com.trello.rxlifecycle4.android.ActivityEvent
import io.reactivex.rxjava3.core.Observable

interface ActivityLifecycleProvider {
    fun lifecycleEvents(): Observable<ActivityEvent>
}
