package flipboard.model

/** contentGuide.json: the regional editions of the content guide. */
class ConfigContentGuide {
    val editions: List<Edition> = emptyList()

    /** An edition: its locale ("en_US", what the content_guide_locale setting holds) and its name. */
    class Edition {
        val locale: String = ""
        val title: String? = null
    }
}
