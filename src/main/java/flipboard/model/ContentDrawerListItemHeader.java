package flipboard.model;

/** The title over a group of rows. */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public ContentDrawerListItemHeader(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
