/*
 * Shows a magazine section's owner and contributors in a list and lets editors remove contributors
 * with an undo step. onCreate resolves the section from the id that newInstance stored in the
 * arguments. onCreateView fills the adapter from the contributors the section already holds, then
 * fills it again once loadContributors reports. A long press opens a confirmation snackbar;
 * confirming hides the row at once, keeps it in pendingRemoval and shows an undoable snackbar.
 * Only commitPendingRemoval sends the removal to the server, when that snackbar is dismissed or
 * the fragment pauses.
 */
package flipboard.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FeedbackToast;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemLinkOpener;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SocialClient;
import flipboard.util.ImageLoader;
import rxutil.LoggingSingleObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ads.reporting.MagazineActions;

import util.StringFormatter;

public class MagazineContributorsFragment extends LifecycleFragment {

    /**
     * Created in onCreateView. The menu, snackbar and removal callbacks all use it, so they rely
     * on the view having been built.
     */
    ContributorAdapter adapter;
    Section section;
    /**
     * Taken once from section.isEditable() in onCreate; it gates the invite item and long-press
     * removal.
     */
    boolean canEdit;
    /**
     * Contributor hidden from the list but not yet removed on the server; null when nothing is
     * waiting to be committed.
     */
    Commentary pendingRemoval;
    private FLToolbar toolbar;
    private ListView listView;

    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle arguments = new Bundle();
        // onCreate reads the id back under this same key.
        arguments.putString("extra_section_id", sectionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only the owner row uses the section's own profile link. Any other row opens its first
     * section link, and a row with no links does nothing.
     */
    void openContributorProfile(Commentary owner) {
        if (owner != null) {
            FeedSectionLink profileLink = null;
            if (owner.type.equals("owner")) {
                profileLink = this.section.getMeta().getProfileSectionLink();
            } else if (owner.sectionLinks != null && !owner.sectionLinks.isEmpty()) {
                profileLink = owner.sectionLinks.get(0);
            }
            // Skipped when the fragment is detached, since getContext() is null then.
            Context context = getContext();
            if (context != null && profileLink != null) {
                ItemLinkOpener.forSectionLink(profileLink).open(context, "contributor_list");
            }
        }
    }

    /**
     * The undo snackbar stays until it is acted on or replaced. Clicking undo clears
     * pendingRemoval before the snackbar is dismissed, so the onDismissed commit that follows
     * finds nothing to send.
     */
    void showRemovedSnackbar() {
        Snackbar.make(listView, R.string.manage_people_removed_member_singular_format, Snackbar.LENGTH_INDEFINITE)
                .setBackgroundTint(getResources().getColor(R.color.gray_dark, null))
                .setTextColor(getResources().getColor(R.color.white, null))
                .setActionTextColor(getResources().getColor(R.color.blue, null))
                .setAction(R.string.undo_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // undo
                        pendingRemoval = null;
                        // Nothing was sent to the server yet, so the section still lists the
                        // member and reloading from it restores the row.
                        adapter.loadMembers(section);
                        adapter.notifyDataSetChanged();
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Runs on every dismissal, including the one after undo, so it must
                        // tolerate a null pendingRemoval.
                        commitPendingRemoval();
                    }
                })
                .show();
    }

    /**
     * First, time-limited step. If it expires without the remove action, nothing changes.
     */
    void showRemoveMemberSnackbar(final Commentary map) {
        Snackbar.make(listView, R.string.manage_people_remove_member, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.gray_dark, null))
                .setTextColor(getResources().getColor(R.color.white, null))
                .setActionTextColor(getResources().getColor(R.color.red, null))
                .setAction(R.string.remove_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove
                        pendingRemoval = map;
                        adapter.removeMember(pendingRemoval);
                        adapter.notifyDataSetChanged();
                        showRemovedSnackbar();
                    }
                })
                .show();
    }

    void commitPendingRemoval() {
        // Example: onPause and onDismissed can both call this. The field is cleared before the
        // request, so only the first call sends it.
        if (pendingRemoval != null) {
            Commentary commentary = pendingRemoval;
            pendingRemoval = null;
            section.removeContributor(commentary, new SocialClient.Observer<Map<String, Object>>() {
                // Nothing to do on success, because the row was already taken out of both adapter
                // lists.
                @Override
                public void onSuccess(Map<String, Object> result) {
                }

                @Override
                public void onError(String errorMessage) {
                    // The failure toast appears only while the host activity is resumed; the list
                    // is rebuilt either way.
                    FlipboardActivity activity = getHostActivity();
                    if (activity != null && activity.isResumed()) {
                        FeedbackToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later));
                    }
                    // Rebuilding from the section's contributor list re-syncs the rows after the
                    // failed request.
                    adapter.loadMembers(section);
                    // The change notification is posted to the main thread, where the list view
                    // must be told about adapter changes.
                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar exists by now because onCreateView runs before this callback.
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            activity.setupToolbar(this.toolbar);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setHasOptionsMenu(true);

        // getArguments() is assumed non-null, as newInstance sets it.
        Bundle args = getArguments();
        String sectionId = args.getString("extra_section_id");
        // Passed with the magazine feed type and null title, service and image, in the same
        // argument order used for follow links below.
        this.section = FlipboardManager.getInstance().getUser().getSectionById(sectionId, "magazine", null, null, null, false);
        canEdit = section.isEditable();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items go into the toolbar's own menu, while the removals and search lookup below act on
        // the menu passed in.
        this.toolbar.inflateMenu(R.menu.contributors);
        if (!canEdit) {
            menu.removeItem(R.id.menu_invite_contributors);
        }
        // The count includes the three fixed rows (owner header, owner, members header). For
        // example, 7 contributors give 10 rows and keep search, while 6 give 9 rows and remove it.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search);
        }
        else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Don't care about this.
                    return false;
                }

                // Filters only on submit, not on each keystroke, and consumes the event.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    (adapter.getFilter()).filter(query);
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses the search and clears its text without submitting, so
                    // no new filter runs.
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.magazine_contributors, container, false);
        this.toolbar = (FLToolbar) rootView.findViewById(R.id.toolbar);
        listView = (ListView) rootView.findViewById(R.id.magazine_contributors_list);
        this.toolbar.setTitle(R.string.manage_people_title);
        // A new adapter is made for each view. It is filled at once from the contributors the
        // section already holds, so the list is not empty while loading.
        adapter = new ContributorAdapter();
        adapter.loadMembers(section);
        listView.setAdapter(adapter);
        // The rows are filled again once flap has listed the magazine's contributors.
        section.loadContributors().subscribe(new LoggingSingleObserver<List<Commentary>>() {
            @Override
            public void onNext(List<Commentary> members) {
                adapter.loadMembers(section);
                adapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getHostActivity();
        // Only the invite item is handled here; every item still goes to the superclass.
        if (activity != null && item.getItemId() == R.id.menu_invite_contributors) {
            MagazineActions.shareSection(activity, section, null, "magazine_contributors");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Commits here as well, since the undo snackbar stays until dismissed and the user may
        // leave first.
        commitPendingRemoval();
    }

    /**
     * allMembers holds every row as last loaded, fixed rows included. visibleMembers is what the
     * list shows: either all of those rows or the last filter result.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allMembers = new ArrayList<>();
        final List<Commentary> visibleMembers = new ArrayList<>();

        @Override
        public Commentary getItem(int position) {
            return visibleMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Removes the first equal entry from both lists, so a later filter or empty query cannot
         * bring the member back before the next loadMembers.
         */
        public void removeMember(Commentary member) {
            visibleMembers.remove(member);
            allMembers.remove(member);
        }

        /**
         * Rebuilds both lists from the section, which also drops any active filter.
         */
        public void loadMembers(Section section) {
            List<Commentary> members = section.getContributors();

            visibleMembers.clear();
            allMembers.clear();

            // Fixed rows come first: owner header, owner, members header, then the contributors in
            // section order.
            Commentary ownerTitle = new Commentary();
            ownerTitle.type = "header";
            ownerTitle.authorDisplayName = FlipboardManager.getInstance().getContext().getString(R.string.manage_people_magazine_owner);
            allMembers.add(ownerTitle);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getTitle();
            // The owner's avatar and username come from the primary item of the section's first
            // item; with no items they stay unset.
            FeedItem sectionCover = section.getItems().isEmpty() ? null : section.getItems().get(0);
            if (sectionCover != null) {
                owner.authorImage = sectionCover.getPrimaryItem().getAuthorImage();
                owner.authorUsername = sectionCover.getPrimaryItem().getAuthorUsername();
            }
            allMembers.add(owner);

            Commentary membersTitle = new Commentary();
            membersTitle.type = "header";
            int size = members != null ? members.size() : 0;
            // Example: 1 contributor gives the singular string, while 0 or 3 give the plural
            // format filled with that count. A null list counts as 0 and adds no rows.
            if (size == 1) {
                membersTitle.authorDisplayName = FlipboardManager.getInstance().getContext().getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                membersTitle.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().getContext().getString(R.string.manage_people_magazine_members_plural_format), size);
            }
            allMembers.add(membersTitle);

            if (members != null) {
                allMembers.addAll(members);
            }

            visibleMembers.addAll(allMembers);
        }

        @Override
        public int getCount() {
            return visibleMembers.size();
        }


        @Override
        public Filter getFilter() {
            // Each call builds a new Filter. performFiltering runs on the Filter's worker thread
            // and publishResults on the main thread.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleMembers.clear();
                    // results.values is allMembers or a new list, never visibleMembers, so
                    // clearing first loses nothing.
                    visibleMembers.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }

                // constraint here is the string to find members matching that string
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredResults = filterMembers(constraint);

                    FilterResults results = new FilterResults();
                    results.values = filteredResults;
                    results.count = filteredResults.size();
                    return results;
                }

                private List<Commentary> filterMembers(CharSequence constraint) {
                    // An empty query returns every row, fixed rows included.
                    if (constraint.length() == 0) {
                        return allMembers;
                    }

                    // A case-insensitive substring match on the display name, applied to header
                    // and owner rows too, so a header stays only when its own text matches.
                    String query = constraint.toString().toLowerCase();
                    List<Commentary> filtered = new ArrayList<>();
                    for (Commentary member : allMembers) {
                        String memberName = member.authorDisplayName;
                        if (memberName.toLowerCase().contains(query)) {
                            filtered.add(member);
                        }
                    }

                    return filtered;
                }
            };
        }

        @Override
        public int getViewTypeCount() {
            // two types: headers (just a title) and the complex commentary row
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is for header rows and 0 for owner and contributor rows; getView inflates and
            // recycles a different layout per type.
            Commentary item = getItem(position);
            return "header".equals(item.type) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or selected.
            Commentary item = getItem(position);
            return !"header".equals(item.type);
        }

        /**
         * Created once per inflated row and kept in the row's tag. bind swaps in the current
         * commentary, so the row's click listeners act on the row now shown.
         */
        class ContributorRowHolder implements View.OnClickListener, View.OnLongClickListener {
            private Commentary commentary;
            FLTextView topText;
            FLTextView bottomText;
            FLMediaView avatarView;
            FollowButton followButton;

            ContributorRowHolder(View convertView) {
                topText = (FLTextView) convertView.findViewById(R.id.toptext);
                bottomText = (FLTextView) convertView.findViewById(R.id.bottomtext);
                avatarView = (FLMediaView) convertView.findViewById(R.id.listview_icon);
                followButton = (FollowButton) convertView.findViewById(R.id.follow_button);

                convertView.setBackgroundResource(R.drawable.rich_item_grey_selector);
                convertView.setOnClickListener(this);
                convertView.setOnLongClickListener(this);

                Resources resources = FlipboardManager.getInstance().getContext().getResources();
                // The avatar is made square, row_icon_size on each side.
                int avatarWidth = resources.getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
                layoutParams.width = avatarWidth;
                layoutParams.height = avatarWidth;

                avatarView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                topText.setText(commentary.authorDisplayName);
                bottomText.setText(commentary.authorUsername);
                // Cleared before loading so a recycled row does not show the previous avatar while
                // the new one loads.
                avatarView.setImageDrawable(null);
                ImageLoader.with(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(commentary.authorImage).into(avatarView);

                // The follow button shows only when isLoggedIn() is true and the row has at least
                // one section link. It then uses the first link.
                if (!FlipboardManager.getInstance().isLoggedIn() || commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
                    followButton.setVisibility(View.GONE);
                    return;
                }
                FeedSectionLink link = commentary.sectionLinks.get(0);
                // Looks up the section for the first link, passing the link's id, feed type,
                // title, service and image.
                Section commentarySection = FlipboardManager.getInstance().getUser().getSectionById(link.getRemoteid(), link.getFeedType(), link.getTitle(), link.getService(), link.getImageURL(), false);
                followButton.setSection(commentarySection);
                // The feed id is the magazine's own remote id, not the contributor's.
                followButton.setFeedId(section.getRemoteId());
                followButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void onClick(View v) {
                openContributorProfile(commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Without edit rights, or on the owner row, the long press is not consumed and no
                // removal is offered.
                if (!canEdit) {
                    return false;
                }

                if ("owner".equals(commentary.type)) {
                    return false;
                }

                showRemoveMemberSnackbar(commentary);
                return true;
            }
        }

        class HeaderRowHolder {
            FLTextView titleView;

            HeaderRowHolder(View convertView) {
                titleView = (FLTextView) convertView.findViewById(R.id.title);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary row = getItem(position);

            // The list view hands back only recycled views of the same type, so the tag cast
            // matches the holder kind.
            if (getItemViewType(position) == 0) {
                ContributorRowHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_default, null);
                    holder = new ContributorRowHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ContributorRowHolder) convertView.getTag();
                }
                holder.bind(row);
            } else {
                HeaderRowHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_header, null);
                    holder = new HeaderRowHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderRowHolder) convertView.getTag();
                }
                holder.titleView.setText(row.authorDisplayName);
            }
            return convertView;
        }

    }
}
