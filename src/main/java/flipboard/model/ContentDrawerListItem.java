package flipboard.model;

/** A row of the app's lists of sources: accounts, services, a service's folders and feeds. */
public interface ContentDrawerListItem {
    String getTitle();

    /** The row's second line, or null. */
    String getDescription();

    /** The URL of the row's image, or null. */
    String getIcon();

    /** A header names the rows below it and opens nothing. */
    default boolean isHeader() {
        return false;
    }
}
