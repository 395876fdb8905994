package flipboard.io

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * The user's home (the carousel favorites on flap; home's pages, [SectionSync]): which sections are
 * in it, adding and removing them, each change told to [SectionSync.eventBus]. Flap keeps a version
 * of the home; a change made at an older version is refused, and the change fails with
 * [InvalidStateException] once the current version is known, so a retry succeeds.
 */
object SectionRepository {
    private val log = FlipLog.create("SectionRepository")

    /** The version of the user's home that flap last told. */
    @Volatile
    var favoritesVersion = 0

    fun isInHome(section: Section): Boolean = section.isFavorite

    /** Each subscription asks at the version known then, so a retry asks at the version a refusal taught. */
    fun addToHome(section: Section, navFrom: String): Observable<out FlipboardBaseResponse> =
        Observable.defer { FlipboardManager.instance.flapClient.getFlapService().addFavorites(favoritesVersion, section.getRemoteId(), section.title, section.imageUrl) }
            .flatMap { response ->
                if (response.success) {
                    favoritesVersion = response.version
                    section.isFavorite = true
                    SectionSync.eventBus.post(SectionSync.Event.Changed)
                    log.debug("added %s to home from %s", section.getRemoteId(), navFrom)
                    Observable.just(response)
                } else refused(response)
            }

    fun removeFromHome(section: Section, navFrom: String): Observable<out FlipboardBaseResponse> =
        Observable.defer { FlipboardManager.instance.flapClient.getFlapService().removeFavorites(favoritesVersion, listOf(section.getRemoteId())) }
            .flatMap { response ->
                if (response.success) {
                    favoritesVersion++
                    section.isFavorite = false
                    SectionSync.eventBus.post(SectionSync.Event.Changed)
                    log.debug("removed %s from home from %s", section.getRemoteId(), navFrom)
                    Observable.just(response)
                } else refused(response)
            }

    fun isBoardSection(section: Section): Boolean = section.isBoard

    /** Before a board is deleted it leaves home; the diff tells which sections home lost. */
    fun fetchSectionsForBoard(section: Section, navFrom: String): Observable<SectionsDiff> =
        if (isInHome(section)) removeFromHome(section, navFrom).map { SectionsDiff(emptyList(), listOf(section)) }
        else Observable.just(SectionsDiff(emptyList(), emptyList()))

    /** The user's sections under a topic. */
    fun getSectionsByTopic(topicRemoteId: String): List<Section> =
        FlipboardManager.instance.user.getSections().filter { it.meta.rootTopic == topicRemoteId }

    /** Takes the sections that are in home out of it. */
    fun removeSectionsFromTopic(sections: List<Section>, navFrom: String): Observable<SectionsDiff> {
        val inHome = sections.filter { isInHome(it) }
        if (inHome.isEmpty()) return Observable.just(SectionsDiff(emptyList(), emptyList()))
        return Observable.defer { FlipboardManager.instance.flapClient.getFlapService().removeFavorites(favoritesVersion, inHome.map { it.getRemoteId() }) }
            .flatMap { response ->
                if (response.success) {
                    favoritesVersion++
                    inHome.forEach { it.isFavorite = false }
                    SectionSync.eventBus.post(SectionSync.Event.Changed)
                    log.debug("removed %d sections of a topic from home from %s", inHome.size, navFrom)
                    Observable.just(SectionsDiff(emptyList(), inHome))
                } else refused(response)
            }
    }

    /** Learns flap's current version of the home, then fails the change. */
    private fun <T : Any> refused(response: FlipboardBaseResponse): Observable<T> =
        FlipboardManager.instance.flapClient.getFlapService()
            .getCarouselFavorites(favoritesVersion, System.currentTimeMillis())
            .flatMap { favorites ->
                favoritesVersion = favorites.version
                Observable.error(InvalidStateException(response.errormessage ?: "home changed"))
            }
}
