package flipboard.io

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.config
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import torrilia.FeatureFlags

/**
 * The signed-in user's home sections, as the user's state on flap lists them ("sections"): loaded,
 * refreshed and added to, with an event each time they change.
 */
object SectionSync {
    sealed class Event {
        /** The user's sections changed (loaded again or added to). */
        object Changed : Event()
    }

    class EventBus {
        private val subject = PublishSubject.create<Event>().toSerialized()

        fun events(): Observable<Event> = subject

        fun post(event: Event) = subject.onNext(event)
    }

    val eventBus = EventBus()

    data class LoadResult(val sections: List<Section>)

    /** The user's sections; the user's state is fetched first when it has not loaded yet. */
    fun loadSections(): Observable<LoadResult> {
        val user = FlipboardManager.instance.user
        val loaded = if (user.state != null) Observable.just(user) else fetchState().map { user }
        return loaded.map { LoadResult(it.getSections()) }
    }

    /** Fetches the user's state again; the sections change with it. */
    fun refresh() {
        fetchState().subscribe({ eventBus.post(Event.Changed) }, { it.printStackTrace() })
    }

    private var fetchedAt = 0L

    private fun fetchState() = FlipboardManager.instance.flapClient.getFlapService().getUserState(null)
        .doOnNext {
            FlipboardManager.instance.user.state = it
            fetchedAt = System.currentTimeMillis()
        }

    /** The sections were fetched, longer ago than the config's refetch interval (the first fetch is [loadSections]'). */
    fun isExpired(now: Long): Boolean = fetchedAt != 0L && now - fetchedAt > config.refetchSectionsAndConfigJSONBackgroundDuration * 1000

    /** Adds [section] to the end of the user's sections and saves the state on flap. */
    fun addSection(section: Section, navFrom: String): Observable<Section> {
        val user = FlipboardManager.instance.user
        val state = user.state ?: return Observable.error(IllegalStateException("the user's state has not loaded"))
        val data = state.state.data ?: return Observable.error(IllegalStateException("the user's state has no data"))
        val sections = data.getAsJsonArray("sections") ?: JsonArray().also { data.add("sections", it) }
        sections.add(JsonObject().apply {
            addProperty("remoteid", section.getRemoteId())
            addProperty("title", section.title)
            addProperty("feedType", section.feedType)
            addProperty("service", section.service)
        })
        return FlipboardManager.instance.flapClient.saveUserState(state)
            .doOnNext {
                user.state = it
                UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.add_to_home)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
                eventBus.post(Event.Changed)
            }
            .map { section }
    }

    /** How many of home's tooltips are already shown: the tooltip for searching more topics. */
    fun tooltipCount(): Int = if (FeatureFlags.isEnabled("search_more_topics_tooltip")) 1 else 0
}

/** Adds [section] to the user's home (see [SectionSync.addSection]). */
fun addSectionToHome(section: Section, navFrom: String): Observable<Section> = SectionSync.addSection(section, navFrom)
