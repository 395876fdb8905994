package floating

/** An ad view that plays or measures only while the feed shows it. */
interface Floatable {
    /** The feed shows the view ([active]) or no longer does; returns what it was told. */
    fun setActive(active: Boolean): Boolean
}
