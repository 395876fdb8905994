package util

import com.flipboard.data.models.PageTemplate
import kotlinx.serialization.json.Json

/** A page template as readable text: its JSON, indented. */
object PageTemplateText {
    private val json = Json { prettyPrint = true }

    fun format(template: PageTemplate): String = json.encodeToString(PageTemplate.serializer(), template)
}
