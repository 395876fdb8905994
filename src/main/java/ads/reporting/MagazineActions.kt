package ads.reporting
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
object MagazineActions {
    var favorites = mutableListOf<String>()
    @JvmStatic fun submitFavoriteWithRetry(single: Observable<*>, activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, showError: Boolean = true) { single.subscribe() }
    @JvmStatic fun submitEditEvent(section: Section, type: UsageEvent.EventDataType, data: UsageEvent.MethodEventData?, navFrom: String, success: Int) {}
    @JvmStatic fun submitMagazineVisibilityEventAlias(eventAction: UsageEvent.EventAction, s1: String?, s3: String?, s4: String?, s5: String?) {}
}
