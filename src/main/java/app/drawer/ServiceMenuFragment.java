/*
 * Shows one service's menu in a content drawer and lets the user sign out of that service. With no
 * page key it lists the children of a section item passed as JSON in the arguments. With a page
 * key it fetches the section list from the server and adds the results to the drawer's adapter on
 * the main thread. The sign-out entry lives in the fragment's own toolbar menu, built in
 * onActivityCreated after onCreateView has found the toolbar and set serviceId and googleReader,
 * which both the menu label and confirmSignOut read.
 */
package app.drawer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import json.JsonUtil;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.core.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemLinkOpener;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApiClient;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.List;

import dialogs.DialogListener;
import dialogs.AlertDialogFragment;

import torrilia.IntentFactory;

import util.StringFormatter;

public class ServiceMenuFragment extends LifecycleFragment implements AdapterView.OnItemClickListener {
    /**
     * Argument key for the service id; the other arguments use literal keys that onCreateView
     * reads back.
     */
    private static final String ARG_SERVICE_ID = "service_id";

    private FLToolbar toolbar;
    private ListView menuList;
    String serviceId;

    /**
     * True only when the page-key branch of onCreateView found the service id googlereader; it
     * switches the menu label and the sign-out dialog to removal wording.
     */
    private boolean googleReader;

    /**
     * Asks the server for the section list of pageKey and fills the drawer from the callback; a
     * failed, null or empty result shows the no-items message instead.
     */
    private void loadMenuItems(final ContentDrawerView drawer, final ConfigService service, String pageKey) {
        final User user = FlipboardManager.getInstance().getUser();
        FlipboardManager.getInstance().getFlapClient().fetchSectionList(user, service, pageKey, new FlapApiClient.Callback<SectionListResult>() {
            @Override
            public void onFailure(String message) {
                drawer.showMessage(R.string.no_items, false);
            }

            @Override
            public void onSuccess(SectionListResult result) {
                final List<ContentDrawerListItem> items = result.getItems();
                if (items == null || items.isEmpty()) {
                    drawer.showMessage(R.string.no_items, false);
                } else {
                    // For the flipboard service the user's flipboard account is passed along so it
                    // is added ahead of the section items; other services add only the items.
                    if (service.id.equals("flipboard")) {
                        addItems(items, result.pageKey, FlipboardManager.getInstance().getUser().getAccount("flipboard"));
                    } else {
                        addItems(items, result.pageKey, null);
                    }
                }
            }

            // Adapter changes are posted to the main thread: the account first if there is one,
            // then the page key, then the items in the order the server returned them.
            void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            drawer.adapter.addItem(account);
                        }
                        // The page key stored here comes from the result, not from the request.
                        drawer.setPageKey(pageKey);
                        for (ContentDrawerListItem item : items) {
                            drawer.adapter.addItem(item);
                        }
                    }
                });
            }
        });
    }

    /**
     * Packs the arguments onCreateView reads; item is a section list item as JSON, used only when
     * pageKey is empty.
     */
    public static ServiceMenuFragment newInstance(String serviceId, String pageKey, String title, String item) {
        Bundle args = new Bundle();
        args.putString(ARG_SERVICE_ID, serviceId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", item);

        ServiceMenuFragment fragment = new ServiceMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one of three confirmation dialogs, each with a cancel button, and does nothing at all
     * when sign-out is disabled.
     */
    public void confirmSignOut() {
        if (FlipboardManager.getInstance().isSignOutDisabled()) {
            return;
        }

        // The name is read up front because the non-Google-Reader dialogs format it into their
        // text.
        final String name = FlipboardManager.getInstance().getServiceById(serviceId).getName();
        final FlipboardActivity activity = (FlipboardActivity) getActivity();

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setNegativeButton(R.string.cancel_button);

        // Google Reader uses removal wording; confirming logs out only this service and closes the
        // activity.
        if (googleReader) {
            dialog.setTitle(activity.getString(R.string.confirm_remove_gr_title));
            dialog.setMessage(activity.getString(R.string.confirm_remove_gr_msg));
            dialog.setPositiveButton(R.string.remove_button);
            dialog.setListener(new DialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    FlipboardManager.getInstance().logOutService(serviceId);
                    getActivity().finish();
                }
            });
        } else {
            dialog.setTitle(StringFormatter.format(activity.getString(R.string.confirm_log_out_title_format), name));
            dialog.setPositiveButton(R.string.log_out);

            // For flipboard itself, confirming closes the activity and then logs the whole user
            // out; any other service logs out only that service.
            if (serviceId != null && serviceId.equals("flipboard")) {
                dialog.setMessage(R.string.confirm_sign_out_msg_flipboard);
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        dialog.dismiss();
                        activity.finish();
                        FlipboardManager.getInstance().logOut(activity);
                    }
                });
            } else {
                dialog.setMessage(StringFormatter.format(activity.getString(R.string.confirm_sign_out_msg_format), name));
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        dialog.dismiss();
                        FlipboardManager.getInstance().logOutService(serviceId);
                        getActivity().finish();
                    }
                });
            }
        }
        // Shown on the host activity's fragment manager under the tag sign_out.
        dialog.show(activity.getSupportFragmentManager(), "sign_out");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FlipboardActivity host = getHostActivity();
        if (host != null) {
            host.setupToolbar(toolbar);
            // The screen has no action bar: the menu goes into the fragment's own toolbar.
            onCreateOptionsMenu(toolbar.getMenu(), host.getMenuInflater());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first means repeated calls leave exactly one sign-out item.
        menu.clear();

        // googleReader must already be set by onCreateView so the label matches the dialog that
        // confirmSignOut will show.
        int titleId = googleReader ? R.string.remove_button : R.string.log_out;
        menu.add(0, R.id.menu_sign_out, 0, titleId);

        // Only the sign-out id is handled here; any other item returns false so it is left to
        // other handlers.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_sign_out) {
                    confirmSignOut();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the drawer view becomes the fragment's root and receives all
        // list items.
        ContentDrawerView contentDrawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);

        toolbar = contentDrawerView.findViewById(R.id.toolbar);
        menuList = contentDrawerView.findViewById(R.id.menu_list_common);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // serviceId is read here because the menu, confirmSignOut and onItemClick rely on it
        // later.
        serviceId = args.getString(ARG_SERVICE_ID);

        ConfigService service = FlipboardManager.getInstance().getServiceById(serviceId);

        menuList.setOnItemClickListener(this);

        String title = args.getString("title");

        if (TextUtils.isEmpty(args.getString("pageKey"))) {
            // no page key: show the children of the passed section item
            toolbar.setTitle(title);
            // A null parse result leaves the list empty.
            SectionListItem sectionListItem = JsonUtil.INSTANCE.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (sectionListItem != null) {
                for (ContentDrawerListItem item : sectionListItem.getChildren()) {
                    contentDrawerView.adapter.addItem(item);
                }
            }
        } else {
            // A passed title wins; otherwise three services get a beta label, for example id
            // mastodon gives Mastodon (beta), and the rest use the service's name.
            if (title == null) {
                if ("bluesky".equals(service.id)) {
                    title = "Bluesky (beta)";
                } else if ("pixelfed".equals(service.id)) {
                    title = "Pixelfed (beta)";
                } else if ("mastodon".equals(service.id)) {
                    title = "Mastodon (beta)";
                } else {
                    title = service.getName();
                }
            }
            toolbar.setTitle(title);
            // serviceId must be non-null in this branch, since equals is called on it.
            googleReader = serviceId.equals("googlereader");

            loadMenuItems(contentDrawerView, service, args.getString("pageKey"));
        }

        return contentDrawerView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only section list items react; any other entry type is ignored.
        Object clicked = menuList.getItemAtPosition(position);
        if (!(clicked instanceof SectionListItem)) {
            return;
        }
        SectionListItem item = (SectionListItem) clicked;
        if (item.type.equals("feed")) {
            // Feeds open through ItemLinkOpener with the origin tag toc.
            ItemLinkOpener.from(item).open(view.getContext(), "toc");
        } else if (item.type.equals("folder")) {
            ConfigService service = FlipboardManager.getInstance().getServiceById(item.getService());
            // A folder without a page key is opened from the item itself; one with a page key
            // opens that page with the item's title.
            if (item.pageKey == null) {
                IntentFactory.openServiceItem(getActivity(), service, item);
            } else {
                IntentFactory.openServicePage(getActivity(), service, item.pageKey, item.getTitle());
            }
        }
    }
}
