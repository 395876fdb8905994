package util

import android.app.Activity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Overlays (sheets and menus) that open and close over a screen, as events of the screen that owns them. */
object OverlayTracker {
    sealed class Event(val owner: Activity) {
        class Opened(owner: Activity) : Event(owner)
        class Closed(owner: Activity) : Event(owner)
    }

    private val subject = PublishSubject.create<Event>().toSerialized()

    fun events(): Observable<Event> = subject

    fun post(event: Event) = subject.onNext(event)
}
