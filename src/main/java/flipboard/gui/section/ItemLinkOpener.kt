package flipboard.gui.section
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
class ItemLinkOpener(val section: Section?) {
    fun open(activity: FlipboardActivity, from: String) {}
    companion object {
        fun addToHome(section: Section, navFrom: String): Observable<Any> = Observable.just(Any())
        fun fromLink(link: FeedSectionLink) = ItemLinkOpener(null)
        fun create(section: Section) = ItemLinkOpener(section)
    }
}
