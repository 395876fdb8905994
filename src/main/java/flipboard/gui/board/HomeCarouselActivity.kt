package flipboard.gui.board
import android.content.Context
import android.content.Intent
class HomeCarouselActivity : flipboard.activities.FlipboardActivity() {
    companion object { fun createIntent(context: Context, navFrom: String, action: CarouselTarget? = null, sectionIdToOpen: String? = null) = Intent(context, HomeCarouselActivity::class.java) }
    sealed class CarouselTarget { open class SectionTarget(val sectionId: String) : CarouselTarget() }
}
