/*
 * Broadcasts events that carry an enum message to every current subscriber. The serialized
 * PublishSubject lets send be called from several threads and replays nothing to subscribers that
 * arrive late.
 */
package rxutil

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Allows one-to-many communication via an enum of events
 */
class StateRelay<T : StateRelay.StateEvent<out M>, M : Enum<*>> {

    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    val observable: Observable<T>
        get() = subject

    fun send(message: T) {
        subject.onNext(message)
    }

    abstract class StateEvent<M : Enum<*>>(val message: M)
}
