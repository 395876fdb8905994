package flipboard.gui.section

import com.flipboard.data.models.PageTemplate
import flipboard.service.FlipboardManager
import kotlinx.serialization.json.Json

/** The page templates that a section's pages are laid out with (assets/pageTemplates.json). */
object SectionPageTemplates {
    val allTemplates: List<PageTemplate> by lazy {
        val text = FlipboardManager.instance.assets.open("pageTemplates.json").use { it.readBytes().decodeToString() }
        Json { ignoreUnknownKeys = true }.decodeFromString<List<PageTemplate>>(text)
    }

    /** The templates that fit a screen of [widthDp] by [heightDp]. */
    fun getPaginatableTemplates(widthDp: Int, heightDp: Int): List<PageTemplate> =
        allTemplates.filter { widthDp in it.minWidthDp..it.maxWidthDp && heightDp in it.minHeightDp..it.maxHeightDp }
}
