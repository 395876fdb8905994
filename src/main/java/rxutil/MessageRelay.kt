package rxutil

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Allows one-to-many communication
 * Similar to StateRelay, without an enumerator for states
 */
class MessageRelay<T : Any> {

    /**
     * One subject per relay, so every observer of observable shares each sent message.
     */
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    val observable: Observable<T>
        get() = subject

    fun send(message: T) {
        subject.onNext(message)
    }
}
