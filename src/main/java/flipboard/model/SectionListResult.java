package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** A page of a service's section list; [pageKey] asks for the next one. */
public class SectionListResult extends FlipboardBaseResponse {
    public List<SectionListItem> items;
    public String pageKey;

    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new ArrayList<>(items);
    }
}
