package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.config
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import torrilia.FeatureFlags

/**
 * The signed-in user's home sections, flap's carousel favorites (changed through [SectionRepository]),
 * beside the user's state on flap (the sections the user follows): loaded, refreshed and added to,
 * with an event each time they change.
 */
object SectionSync {
    sealed class Event {
        /** The user's sections changed (loaded again, added to or taken from home). */
        object Changed : Event()
    }

    class EventBus {
        private val subject = PublishSubject.create<Event>().toSerialized()

        fun events(): Observable<Event> = subject

        fun post(event: Event) = subject.onNext(event)
    }

    val eventBus = EventBus()

    data class LoadResult(val sections: List<Section>)

    /** The sections of the user's home, in order; the user's state is fetched first when it has not loaded yet. */
    fun loadSections(): Observable<LoadResult> {
        val user = FlipboardManager.instance.user
        val loaded = if (user.state != null) Observable.just(user) else fetchState().map { user }
        return loaded.flatMap { FlipboardManager.instance.flapClient.getFlapService().getCarouselFavorites(SectionRepository.favoritesVersion, System.currentTimeMillis()) }
            .map { favorites ->
                SectionRepository.favoritesVersion = favorites.version
                LoadResult(favorites.sections.map {
                    user.getSectionById(it.remoteid.orEmpty(), it.feedType, it.title, it.service, it.imageURL, false).also { section -> section.isFavorite = true; section.title = it.title }
                })
            }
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
            FlipboardManager.instance.user.refreshMagazines()
        }

    /** The sections were fetched, longer ago than the config's refetch interval (the first fetch is [loadSections]'). */
    fun isExpired(now: Long): Boolean = fetchedAt != 0L && now - fetchedAt > config.refetchSectionsAndConfigJSONBackgroundDuration * 1000

    /** Adds [section] to the end of the user's home (see [SectionRepository.addToHome]). */
    fun addSection(section: Section, navFrom: String): Observable<Section> =
        SectionRepository.addToHome(section, navFrom)
            .doOnNext {
                UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.add_to_home)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }
            .map { section }

    /** How many of home's tooltips are already shown: the tooltip for searching more topics. */
    fun tooltipCount(): Int = if (FeatureFlags.isEnabled("search_more_topics_tooltip")) 1 else 0
}

/** Adds [section] to the user's home (see [SectionSync.addSection]). */
fun addSectionToHome(section: Section, navFrom: String): Observable<Section> = SectionSync.addSection(section, navFrom)
