package flipboard.createMagazine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import flipboard.io.addSectionToHome
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** A magazine being made or edited: its title, description and privacy, sent to flap. */
class CreateMagazineViewModel : ViewModel() {
    var title by mutableStateOf(TextFieldValue())
    var description by mutableStateOf(TextFieldValue())
    var isPrivate by mutableStateOf(false)
    var isProcessing by mutableStateOf(false)
        private set

    /** The magazine being edited; null when a new one is made. */
    var currentMagazine: Magazine? = null
    var navFrom: String? = null
    var navMethod: UsageEvent.MethodEventData? = null
    var addToHome = false
    var sectionId: String? = null
    var section: Section? = null

    /** Who the magazine is by: the user. */
    val authorName: String
        get() = FlipboardManager.instance.user.getAccount("flipboard")?.name.orEmpty()

    val authorAvatar: String?
        get() = null

    /**
     * Makes the magazine, or saves the edited one; [onComplete] gets the magazine (which the user
     * then has) or the error.
     */
    fun uploadMagazine(onComplete: (Magazine?, Throwable?) -> Unit) {
        val api = FlipboardManager.instance.flapClient.getFlapService()
        val visibility = if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val newTitle = title.text.trim()
        val newDescription = description.text.trim()
        val editing = currentMagazine
        val request: Observable<Magazine> = if (editing == null) {
            api.createMagazine(newTitle, newDescription, visibility.key).map { it.magazine ?: throw IllegalStateException(it.errormessage ?: "no magazine") }
        } else {
            api.editMagazineSettings(editing.magazineTarget ?: editing.remoteid, visibility.key, newTitle, newDescription, false).map { response ->
                if (!response.success) throw IllegalStateException(response.errormessage)
                editing.apply {
                    title = newTitle
                    this.description = newDescription
                    magazineVisibility = visibility.key
                }
            }
        }
        // A magazine made for home goes to home too, as CreateCustomMagazineActivity does it.
        val made = if (addToHome) request.flatMap { magazine ->
            addSectionToHome(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null,
                magazine.magazineVisibility == MagazineVisibility.privateMagazine.key), "magazine_creation").map { magazine }
        } else request
        isProcessing = true
        made.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ magazine ->
            isProcessing = false
            FlipboardManager.instance.user.addMagazine(magazine)
            // an edited magazine's section changed (a new one reaches home through the store)
            if (editing != null) FlipboardManager.instance.user.getSectionById(magazine.remoteid)?.let { User.EVENTS.send(SectionRequest(FlipboardManager.instance.user, it)) }
            onComplete(magazine, null)
        }, { error ->
            isProcessing = false
            onComplete(null, error)
        })
    }
}
