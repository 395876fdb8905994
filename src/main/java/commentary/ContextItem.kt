package commentary

import com.flipboard.data.models.ValidSectionLink

/** What the commentary sheet shows of the item it is about, at its top. */
data class ContextItem(
    val imageUrl: String?,
    val title: String?,
    val description: String?,
    val commentary: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val isStatus: Boolean,
)
