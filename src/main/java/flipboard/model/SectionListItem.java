package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a service's section list: a "feed" (a section, [remoteid]) or a "folder" of more rows,
 * given as [children] or to be fetched by its [pageKey].
 */
public class SectionListItem extends ContentDrawerListItemBase {
    public String type;
    public String service;
    public String remoteid;
    public String pageKey;
    public List<SectionListItem> children;

    public String getService() {
        return service;
    }

    public List<ContentDrawerListItem> getChildren() {
        return children == null ? new ArrayList<>() : new ArrayList<>(children);
    }
}
