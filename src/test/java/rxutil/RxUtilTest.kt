/*
 * Checks that MessageRelay hands each sent value to every subscriber, that bindActivityCompose
 * ends its subscription at DESTROY but not at PAUSE, and that ListToObservableMapper emits a
 * list's elements in order.
 */
package rxutil

import com.trello.rxlifecycle4.android.ActivityEvent
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Test

class RxUtilTest {
    @Test
    fun relayDeliversToEveryObserverUntilDestroy() {
        val events = PublishSubject.create<ActivityEvent>()
        val activity = object : ActivityLifecycleProvider {
            override fun lifecycleEvents() = events
        }
        val relay = MessageRelay<String>()
        val bound = relay.observable.bindActivityCompose(activity).test()
        val plain = relay.observable.test()
        relay.send("a")
        // PAUSE does not end the bound subscription, so "b" still reaches it.
        events.onNext(ActivityEvent.PAUSE)
        relay.send("b")
        events.onNext(ActivityEvent.DESTROY)
        relay.send("c")
        // DESTROY completes the bound stream, while the unbound one also gets "c".
        bound.assertValues("a", "b").assertComplete()
        plain.assertValues("a", "b", "c")
        assertEquals(listOf(1, 2), ListToObservableMapper<Int>().apply(listOf(1, 2)).toList().blockingGet())
    }
}
