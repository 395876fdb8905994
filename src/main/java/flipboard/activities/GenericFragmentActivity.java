/*
 * Hosts a single fragment chosen by an integer type carried in the intent extras, which
 * createIntent and createIntentWithStyle build. onCreate maps the type to a fragment, picks a
 * layout with or without a toolbar, applies the title, and places the fragment into
 * fragment_container. The same type also selects the screen name and the exit animation. A type
 * with no case shows an empty container named "unnamed_generic".
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import flipboard.core.R;
import flipboard.gui.PinFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;

import meldetor.InstanceSelectorFragment;
import app.drawer.SocialNetworksFragment;
import requestlog.RequestLogFragment;
import discover.DiscoverGenericFragment;
import mastodon.MastodonConnectFragment;

import java.util.Arrays;
import java.util.List;

/**
 * A generic activity used to display a given fragment.
 */
public class GenericFragmentActivity extends FlipboardActivity {
    private Fragment content;
    private int fragmentType;

    // fragment types shown without the Flipboard toolbar
    private final static List<Integer> noToolbarTypes = Arrays.asList(16, 26);

    public static Intent createIntent(Context context, String title, int type, String referringModule) {
        // Style 0 makes onCreate pick the fragment_container_with_toolbar layout.
        return createIntentWithStyle(context, title, type, referringModule, 0); // 0 = default toolbar style
    }

    public static Intent createIntentWithStyle(Context context, String title, int type, String referringModule, int style) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", type);
        intent.putExtra("extra_nav_from", referringModule);
        intent.putExtra("extra_toolbar_style", style);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Any type not listed, including the 0 used when the extra is missing, is reported as
        // "unnamed_generic".
        switch (fragmentType) {
            case 16: return "magazine_contributors";
            case 12: return "magazine_empty";
            case 3: return "request_log";
            case 15: return "licenses";
            case 28: return "mastodon_connect";
            case 2: return "accounts";
            case 5: return "suggested_users";
            case 4: return "user_list";
            case 10: return "magazine_grid";
            case 18: return "pin_validator";
            case 26: return "discover_generic";
            case 27: return "generic_webview";
            case 29: return "activity_pub_instance_selector";
            default: return "unnamed_generic";
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (fragmentType == 26) {
            // Called after super.finish(), so type 26 replaces the default exit transition with a
            // slide out to the bottom.
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show; super.onCreate is still called first because
        // the platform requires it before the activity can finish.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // A missing type reads as 0, which matches no case, so content stays null and no fragment
        // is added.
        fragmentType = extras.getInt("generic_fragment_type", 0);
        String navFrom = extras.getString("extra_nav_from");

        switch (fragmentType) {
            case 2:
                content = SocialNetworksFragment.newInstance(false);
                break;
            case 4:
                content = new UserListFragment();
                // The user list fragment receives the whole extras bundle as its arguments.
                content.setArguments(extras);
                break;
            case 5:
                content = SuggestedUsersFragment.newInstance(extras.getString("extra_user_id"), navFrom);
                // Types 5 and 26 turn off the base activity's touchEnabled flag.
                touchEnabled = false;
                break;
            case 18:
                content = PinFragment.newInstance();
                break;
            case 26:
                content = new DiscoverGenericFragment();
                touchEnabled = false;
                break;
            case 10:
                content = MagazineGridFragment.newInstance(extras.getString("extra_section_id"), navFrom);
                break;
            case 12:
                content = new EmptyMagazineFragment();
                break;
            case 3:
                content = new RequestLogFragment();
                break;
            case 15:
                content = LicensesFragment.create();
                break;
            case 16:
                content = MagazineContributorsFragment.newInstance(extras.getString("extra_section_id"));
                break;
            case 28:
                content = new MastodonConnectFragment();
                break;
            case 27:
                content = FLWebViewFragment.newInstance(extras.getString("extra_url"), navFrom);
                break;
            case 29:
                content = InstanceSelectorFragment.newInstance(extras.getString("extra_service_id"));
                break;
        }

        String title = extras.getString("fragment_title");

        FLToolbar toolbar = null;
        if (noToolbarTypes.contains(fragmentType)) {
            setContentView(R.layout.fragment_container);
        } else {
            // A style of 0 selects the default toolbar layout; any other value selects the layout
            // with a background_default toolbar.
            if (extras.getInt("extra_toolbar_style", 0) == 0) {
                setContentView(R.layout.fragment_container_with_toolbar);
            } else {
                setContentView(R.layout.fragment_container_with_toolbar_background_default);
            }
            toolbar = findViewById(R.id.toolbar);
            setupToolbar(toolbar);
            // Only type 12 (magazine_empty) shows the toolbar divider.
            if (fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }
        // The title is applied only when a toolbar exists, so it has no effect for the no-toolbar
        // types.
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }
        if (content != null) {
            // The fragment replaces whatever is in the container under the tag
            // "generic_fragment_type". It is marked user-visible here, and onDestroy clears that
            // mark again.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, content, "generic_fragment_type").commit();
            content.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (content != null) {
            content.setUserVisibleHint(false);
        }
    }
}
