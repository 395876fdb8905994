/*
 * Captures every argument for SectionTasks.update when it is built and passes them through
 * unchanged when run is called, so the update can be handed to a task runner and done later. The
 * sets and list are raw types stored by reference, so anything added to them before run is seen by
 * the update.
 */
package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import host.TaskHost;
import tasks.Task;

import java.util.List;
import java.util.Set;

import state.FilterHolder;
import state.LinkHolder;
import state.PolicyHolder;

/**
 * {@link Task} that runs {@link SectionTasks#update} with the captured arguments.
 */
public final class DeferredSectionUpdate implements Task {

    public DeferredSectionUpdate(TaskHost owner, FlipboardActivity activity, FeedItem feedItem, Set sectionIdsAllowedOnOwner, Set itemImageIds, List items, LinkHolder sectionLinks, PolicyHolder sectionPolicy, FilterHolder primaryFilter, FilterHolder secondaryFilter) {
        this.owner = owner;
        this.activity = activity;
        this.feedItem = feedItem;
        // The parameter names differ from the fields: sectionIdsAllowedOnOwner is stored as
        // sectionIds and itemImageIds as itemIds.
        this.sectionIds = sectionIdsAllowedOnOwner;
        this.itemIds = itemImageIds;
        this.items = items;
        this.sectionLinks = sectionLinks;
        this.sectionPolicy = sectionPolicy;
        this.primaryFilter = primaryFilter;
        this.secondaryFilter = secondaryFilter;
    }
    public final TaskHost owner;
    public final FlipboardActivity activity;
    public final FeedItem feedItem;
    public final Set sectionIds;
    public final Set itemIds;
    public final List items;
    public final LinkHolder sectionLinks;
    public final PolicyHolder sectionPolicy;
    public final FilterHolder primaryFilter;
    public final FilterHolder secondaryFilter;


    @Override
    public final void run() {
        // The argument order must match the parameter order of SectionTasks.update.
        SectionTasks.update(owner, activity, feedItem, sectionIds, itemIds, items, sectionLinks, sectionPolicy, primaryFilter, secondaryFilter);
    }
}
