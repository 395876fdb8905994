package flipboard.gui.section

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Carries the time spent in a section's items from the screens that show them; [bus] is the app's one. */
class SectionEventBus {
    private val subject = PublishSubject.create<SectionViewEvent>().toSerialized()

    fun post(event: SectionViewEvent) = subject.onNext(event)

    fun events(): Observable<SectionViewEvent> = subject

    companion object {
        @JvmField
        val bus = SectionEventBus()
    }
}
