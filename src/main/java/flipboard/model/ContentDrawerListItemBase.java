package flipboard.model;

/** A row with its own title, second line and image; [clipRound] shows the image in a circle. */
public class ContentDrawerListItemBase implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    public boolean clipRound;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }
}
