/*
 * Resolves the section named by the "sid" extra and, when present, the current item named by
 * "extra_current_item". The section is released when the window detaches.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FeedItemResolver;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * This is a base class for Flipboard activities that deal directly with Section content.
 */
public abstract class SectionBaseActivity extends FlipboardActivity {
    public Section section;
    protected FeedItem item;
    protected String currentItemId;

    @Override
    public Section getSection() {
        return this.section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing, section and item stay null.
        if (isFinishing()) {
            // Prevent this activity from moving any farther... bail out
            return;
        }
        Intent intent = getIntent();
        String sectionIdentifier = intent.getStringExtra("sid");
        if (sectionIdentifier != null) {
            section = FlipboardManager.getInstance().getUser().getSectionById(sectionIdentifier);
        }

        String itemUri = intent.getStringExtra("extra_current_item");
        // An item id is used only when the section was found. It is looked up in the section and
        // then passed through FeedItemResolver.
        if (itemUri != null && section != null) {
            currentItemId = itemUri;
            item = section.findItemById(itemUri);
            item = FeedItemResolver.resolve(item);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // section may be null here when no "sid" extra was given or the activity was finishing.
        FlipboardManager.getInstance().releaseSection(section, null);
    }
}
