package video;

import androidx.annotation.Nullable;

import flipboard.model.FeedSectionLink;

/** A video entry behind a price: it is shown with its price and not played here. */
public class PaidVideoItem<T> extends ListEntry<T> {
    public PaidVideoItem(String id, T sourceItem, @Nullable String title, @Nullable String description, @Nullable String author,
                         @Nullable FeedSectionLink sectionLink, @Nullable String imageUrl, Price price, boolean sponsored, @Nullable String quality) {
        super(id, sourceItem, title, description, author, sectionLink, imageUrl, price, sponsored, quality);
    }
}
