/*
 * Lists the user's social services in two groups, connected accounts and services that can still
 * be added, and acts on taps. onActivityCreated creates the adapter, requests services.json and
 * subscribes to account added and removed events; onData parses the services, keeps them in
 * services and builds the rows. Each account event rebuilds the rows from the kept services, so
 * the list follows sign-ins and sign-outs. onCreateView must run before onActivityCreated, which
 * uses listView.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.core.R;
import flipboard.gui.FeedbackToast;
import flipboard.gui.FeedSource;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountAddedRequest;
import flipboard.service.AccountRemovedRequest;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteResource;
import flipboard.service.ServiceDialogs;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.User;
import flipboard.service.UserRequest;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialogs.DialogListener;
import dialogs.AlertDialogFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import rxutil.LifecycleBinder;

import lombok.SneakyThrows;

import torrilia.IntentFactory;

import flipboard.util.FlipLog;

import json.JsonUtil;

public class SocialNetworksFragment extends PageFragment implements RemoteResource.Listener, AdapterView.OnItemClickListener {
    private static FlipLog log = FlipLog.create("social_networks", true);
    private static final String ARGUMENT_IS_TAB = "argument_is_tab";
    /**
     * Set in onCreate from the arguments; only a tab instance reports an enter event when resumed.
     */
    private boolean isTab;

    private ListView listView;
    private RemoteResource servicesRequest;
    /**
     * Last parsed services.json list; null until onData runs, which the event handler checks
     * before rebuilding.
     */
    List<ConfigService> services;
    FeedSource adapter;

    public static SocialNetworksFragment newInstance(boolean isTab) {
        SocialNetworksFragment f = new SocialNetworksFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_IS_TAB, isTab);
        f.setArguments(args);
        return f;
    }

    @Override
    public void notifyResumed(boolean appIsResuming) {
        super.notifyResumed(appIsResuming);
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    /**
     * Makes two passes over services. The first collects addable services: those showing sign-in,
     * allowed by the registry and not flipboard. The second walks services in order: a service
     * with an account, unless flipboard or disallowed, becomes a row with the account's icon and
     * description, preceded once by the connected header, and leaves the addable list;
     * googlereader without an account is also dropped from it. Example: flipboard, twitter with an
     * account, tumblr without one gives connected header, twitter, add-account header, tumblr.
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
        List<ContentDrawerListItem> items = new ArrayList<>(services.size());

        List<ConfigService> addableServices = new ArrayList<>(services.size());
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard") && ConfigServiceRegistry.isAllowedService(service)) {
                addableServices.add(service);
            }
        }

        boolean hasHeader = false;
        User user = FlipboardManager.getInstance().getUser();
        for (ConfigService service : services) {
            Account account = user.getAccount(service.id);
            log.debug("    service %s: logged in = %s", service.id, account != null);
            if (account == null && service.id.equals("googlereader")) {
                addableServices.remove(service);
            } else if (account != null) {
                if (!service.id.equals("flipboard") && ConfigServiceRegistry.isAllowedService(service)) {
                    // Account rows are built from the result of service.copy(), with rounded icon
                    // clipping.
                    ContentDrawerListItemBase item = service.copy();
                    item.icon = String.valueOf(account.getIcon());
                    item.clipRound = true;
                    item.description = String.valueOf(account.getDescription());
                    if (!hasHeader) {
                        hasHeader = true;
                        items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().getContext().getString(R.string.connected_accounts)), null));
                    }
                    items.add(item);
                    addableServices.remove(service);
                }
            }
        }

        // The add-account header appears only when some addable service is left.
        if (addableServices.size() > 0) {
            String titleSuggested = FlipboardManager.getInstance().getContext().getString(R.string.add_account_section_title);
            items.add(new ContentDrawerListItemHeader(titleSuggested, null));
            items.addAll(addableServices);
        }

        return items;
    }

    /**
     * Refuses with a failure toast when network refresh is off; otherwise launches the service's
     * login, tagged with the social-pane origin, if a host is attached.
     */
    public void startSignIn(ConfigService service) {
        if (!FlipboardManager.getInstance().getRefreshPolicy().isRefreshOn()) {
            FeedbackToast.showFailureToast(getHostActivity(), getString(R.string.network_not_available));
            return;
        }

        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            ServiceDialogs.launchServiceLogin(activity, service.id, "usageSocialLoginOriginSocialPane");
        }
    }

    @Override
    public void onError(String message) {
        // A failed load only logs a warning; the list keeps whatever it already showed.
        FlipLog.main.warning("Loading services failed");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FlipboardActivity host = getHostActivity();
        // Without a host nothing below runs: no adapter, no request and no event subscription.
        if (host == null) {
            return;
        }

        adapter = new FeedSource(host, null, null, false);
        listView.setAdapter(adapter);

        // This fragment is the listener, so the result arrives in onData or onError.
        servicesRequest = FlipboardManager.getInstance().requestResource("services.json", this);

        listView.setOnItemClickListener(this);

        // Only account added or removed events pass; the subscription ends with the fragment's
        // lifecycle and handles events on the main thread.
        User.EVENTS.getObservable().filter(new Predicate<UserRequest>() {
            @Override
            public boolean test(UserRequest shareRequest) {
                return (shareRequest instanceof AccountAddedRequest) || (shareRequest instanceof AccountRemovedRequest);
            }
        }).compose(LifecycleBinder.bindFragmentLifecycle(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<UserRequest>() {
            @Override
            public void accept(UserRequest value) {
                // An account can change before services.json has loaded; the list is built once it has.
                if (services != null) {
                    adapter.setItems(buildItems(services));
                }
            }
        }).subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the bundle set by newInstance.
        isTab = getArguments().getBoolean(ARGUMENT_IS_TAB);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is the whole fragment view, with dividers turned off.
        listView = (ListView) inflater.inflate(R.layout.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without a host there was no request.
        if (servicesRequest != null) {
            servicesRequest.removeListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ConfigService service = (ConfigService) adapter.getItem(position);
        User user = FlipboardManager.getInstance().getUser();
        Account account = user.getAccount(service.id);
        // With no account, an anonymous user tapping twitter first sees a confirmation naming the
        // service, where Not now does nothing; any other case starts sign-in directly.
        if (account == null) {
            if (user.isAnonymous() && "twitter".equals(service.id)) {
                String loginMessage = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(loginMessage);
                dialog.setPositiveButton(R.string.ok_button);
                dialog.setNegativeButton(R.string.not_now_button);
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        startSignIn(service);
                    }
                });
                dialog.show(getParentFragmentManager(), "alert_dialog");
            } else {
                startSignIn(service);
            }
        } else {
            // A connected service opens its lists page with no title, for example twitter gives
            // getMyLists?service=twitter.
            String pageKey = "getMyLists" + "?service=" + service.id;
            IntentFactory.openServicePage(getActivity(), service, pageKey, null);
        }
    }

    @Override
    @SneakyThrows
    public void onData(String resource, byte[] data, boolean fromCache) {
        ConfigServices configServices = JsonUtil.INSTANCE.fromJsonBytes(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }

        // services is stored before building so later account events can rebuild from it; parsing
        // and building run on the calling thread and only the adapter update is posted to the main
        // thread.
        this.services = configServices.getServices();
        final List<ContentDrawerListItem> items = buildItems(this.services);

        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }
}
