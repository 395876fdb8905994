package flipboard.model

/**
 * A section that the app's config offers as a card ("brick") of a spotlight carousel
 * (CardCarouselPager): its remote id, title, second line ([subhead]) and card.
 */
class ConfigSection {
    @JvmField
    var remoteid: String? = null
    var title: String? = null
    @JvmField
    var subhead: String? = null
    @JvmField
    var brick: Brick = Brick()
    /** A video section: its card shows the video mark. */
    @JvmField
    var videoIcon: Boolean = false

    /** The card's image and whether its author line and title show on it. */
    class Brick {
        var imageURL: String? = null
        @JvmField
        var showAuthor: Boolean = false
        @JvmField
        var showTitle: Boolean = false
    }
}
