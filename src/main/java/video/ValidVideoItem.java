package video;

import androidx.annotation.Nullable;

import flipboard.model.FeedSectionLink;

/** A video entry that can be played: it has a video URL. */
public class ValidVideoItem<T> extends ListEntry<T> {
    private final String videoUrl;
    @Nullable private final String videoType;
    @Nullable private final String sourceDomain;
    @Nullable private final Integer duration;
    @Nullable private final Long timestamp;

    public ValidVideoItem(String id, T sourceItem, @Nullable String title, @Nullable String description, @Nullable String author,
                          @Nullable FeedSectionLink sectionLink, @Nullable String imageUrl, Price price, boolean sponsored, @Nullable String quality,
                          String videoUrl, @Nullable String videoType, @Nullable String sourceDomain, @Nullable Integer duration, @Nullable Long timestamp) {
        super(id, sourceItem, title, description, author, sectionLink, imageUrl, price, sponsored, quality);
        this.videoUrl = videoUrl;
        this.videoType = videoType;
        this.sourceDomain = sourceDomain;
        this.duration = duration;
        this.timestamp = timestamp;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** The video's MIME type, when the item states it. */
    @Nullable
    public String getVideoType() {
        return videoType;
    }

    /** The host of the item's page without "www." ("youtube.com"). */
    @Nullable
    public String getSourceDomain() {
        return sourceDomain;
    }

    /** Length in seconds. */
    @Nullable
    public Integer getDuration() {
        return duration;
    }

    /** When the item was published, in milliseconds. */
    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }
}
