/*
 * Carries one page's position within a franchise group, together with its backing feed item, and
 * round-trips it through a Bundle. toBundle stores only the item's id and section id, so
 * fromBundle has to find both again in the current user's sections. The string keys written in
 * toBundle and read in fromBundle must stay identical, or the values come back missing.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Describes a page within a franchise group of a section, backed by a {@link FeedItem},
 * and converts it to and from a {@link Bundle}.
 */
public class FranchiseGroupParams {

    public FranchiseGroupParams(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public final FeedItem feedItem;

    /**
     * Both start at -1 until set by the caller; fromBundle overwrites them with the stored ints.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;

    public String footerTitle;

    String remoteId;
    String title;

    /**
     * Returns null when the section or the item can no longer be found by id, so callers must
     * handle a page that cannot be restored.
     */
    public static FranchiseGroupParams fromBundle(Bundle args) {
        String sectionId = args.getString("franchiseGroupItemSectionId");
        Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
        if (section != null) {
            FeedItem item = section.findItemById(args.getString("franchiseGroupItemId"));

            if (item != null) {
                FranchiseGroupParams franchiseGroupParams = new FranchiseGroupParams(item);
                franchiseGroupParams.pageInFranchise = args.getInt("pageInFranchise");
                franchiseGroupParams.totalPagesInFranchise = args.getInt("totalPagesInFranchise");
                franchiseGroupParams.remoteId = args.getString("remoteid");
                franchiseGroupParams.title = args.getString("title");
                franchiseGroupParams.footerTitle = args.getString("footerTitle");
                return franchiseGroupParams;
            }
        }
        return null;
    }

    /**
     * Null title, footerTitle or remoteId values are written as-is, so fromBundle reads them back
     * as null.
     */
    public Bundle toBundle() {
        Bundle args = new Bundle();
        args.putString("franchiseGroupItemId", feedItem.getId());
        args.putString("franchiseGroupItemSectionId", feedItem.getSectionID());
        args.putString("title", title);
        args.putString("footerTitle", footerTitle);
        args.putString("remoteid", remoteId);
        args.putInt("pageInFranchise", pageInFranchise);
        args.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return args;
    }
}
