/*
 * Shows the daydream update settings as a two-row list: a header and a clickable row whose footer
 * names the current fetch policy. Tapping the row opens a single-choice dialog. The chosen policy
 * is stored by enum name under "daydream_fetch_items" and the list is refreshed. The static
 * getFetchPolicy reads the same preference, defaulting to WIFI_ONLY.
 */
package flipboard.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.service.FlipboardManager;

import dialogs.AlertDialogFragment;
import dialogs.DialogListener;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    SettingsAdapter adapter;
    FetchPolicy fetchPolicy;

    public static FetchPolicy getFetchPolicy() {
        String policyString = FlipboardManager.getInstance().getPreferences().getString("daydream_fetch_items", FetchPolicy.WIFI_ONLY.name());
        // valueOf throws IllegalArgumentException if the stored string is not one of the constant
        // names.
        return FetchPolicy.valueOf(policyString);
    }

    /**
     * The constant order matters: each ordinal indexes labelIds and matches a dialog position, so
     * reordering the constants changes which label and choice map to which policy.
     */
    public enum FetchPolicy {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    /**
     * Position 0 is the header row (view type 0) and position 1 is the clickable policy row (view
     * type 1).
     */
    class SettingsAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                }
                FLTextView text = convertView.findViewById(R.id.title);
                text.setText("");
            } else if (position == 1) {
                // Unlike the header, this row is inflated fresh on each call, ignoring
                // convertView.
                convertView = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                FLTextView text = convertView.findViewById(R.id.settings_click_row_text);
                FLTextView footer = convertView.findViewById(R.id.settings_click_row_footer);

                text.setText(getResources().getString(R.string.settings_daydream_auto_update));
                Resources resources = getResources();
                // The footer label is picked by ordinal: ALWAYS has ordinal 1, so it shows
                // settings_daydream_auto_update_always.
                footer.setText(resources.getString(labelIds[fetchPolicy.ordinal()]));
                footer.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Filled when the instance is constructed; the order must stay WIFI_ONLY, ALWAYS, NEVER to
     * match the enum ordinals.
     */
    final int[] labelIds = getLabelIds();

    private static int[] getLabelIds() {
        return new int[]{
                R.string.settings_daydream_auto_update_wifi,
                R.string.settings_daydream_auto_update_always,
                R.string.widget_config_never
        };
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchPolicy = getFetchPolicy();
        setContentView(R.layout.settings_screen);
        getFLToolbar().setTitle(getText(R.string.settings_daydream));
        ListView list = findViewById(R.id.settings_listview);
        list.setAdapter(adapter = new SettingsAdapter());
        list.setOnItemClickListener(this);
        // An open that did not come through launchedByFlipboard is logged as "system_settings".
        if (!launchedByFlipboard) {
            FlipboardManager.getInstance().logSettingsOpened("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (flipboardManager.isReadOnly()) {
            return;
        }
        // Taps on the header row are ignored, as is every tap in read-only mode.
        if (adapter.getItemViewType(position) == 0) {
            return;
        }
        final AlertDialogFragment dialog = new AlertDialogFragment();
        int count = labelIds.length;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = getResources().getString(labelIds[i]);
        }
        // The dialog preselects the current policy's ordinal. The picked position maps back
        // through values(), so position 2 gives NEVER, which is then saved and shown after
        // notifyDataSetChanged.
        dialog.setItems(items, fetchPolicy.ordinal());
        dialog.setListener(new DialogListener() {
            @Override
            public void onItemSelected(DialogFragment dialog2, int position) {
                fetchPolicy = FetchPolicy.values()[position];
                prefs.edit().putString("daydream_fetch_items", fetchPolicy.name()).apply();
                adapter.notifyDataSetChanged();
                dialog2.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }
}
