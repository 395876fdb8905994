package video;

import androidx.annotation.Nullable;

import flipboard.model.FeedSectionLink;

/**
 * An entry of the video list, standing for its source item: what a row shows of a video. A
 * playable one is a {@link ValidVideoItem}, one behind a price a {@link PaidVideoItem}.
 */
public abstract class ListEntry<T> {
    /** A price as the item states it ("$1.99"); null when the item has none. */
    public static class Price {
        @Nullable private final String itemPrice;

        public Price(@Nullable String itemPrice) {
            this.itemPrice = itemPrice;
        }

        @Nullable
        public String getItemPrice() {
            return itemPrice;
        }
    }

    private final String id;
    private final T sourceItem;
    @Nullable private final String title;
    @Nullable private final String description;
    @Nullable private final String author;
    @Nullable private final FeedSectionLink sectionLink;
    @Nullable private final String imageUrl;
    private final Price price;
    private final boolean sponsored;
    @Nullable private final String quality;

    protected ListEntry(String id, T sourceItem, @Nullable String title, @Nullable String description, @Nullable String author,
                        @Nullable FeedSectionLink sectionLink, @Nullable String imageUrl, Price price, boolean sponsored, @Nullable String quality) {
        this.id = id;
        this.sourceItem = sourceItem;
        this.title = title;
        this.description = description;
        this.author = author;
        this.sectionLink = sectionLink;
        this.imageUrl = imageUrl;
        this.price = price;
        this.sponsored = sponsored;
        this.quality = quality;
    }

    public String getId() {
        return id;
    }

    public T getSourceItem() {
        return sourceItem;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    /** The publisher's section. */
    @Nullable
    public FeedSectionLink getSectionLink() {
        return sectionLink;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    public Price getPrice() {
        return price;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    /** "high" for a publisher of high quality. */
    @Nullable
    public String getQuality() {
        return quality;
    }
}
