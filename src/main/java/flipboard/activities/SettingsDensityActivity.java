/*
 * Shows a list of content-density choices and lets the user change the global choice and, when a
 * section is found, that section's own override. buildSections builds the rows into sections,
 * SettingsAdapter flattens every section into one ListView, and onItemClick hands the tapped row
 * to that row's onClick. The two clickable rows are anonymous SettingsRow subclasses that capture
 * the current preference value, label it with densityLabel and open showDensityPicker. A pick is
 * written to the user or to the section meta, then the rows are rebuilt and the adapter notified
 * so the captured values and labels refresh.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogListener;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextLabel;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.StringFormatter;

import storage.PrefsUtil;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
  /**
   * Created in onCreate after buildSections, so the first getCount already sees the rows.
   */
  SettingsAdapter adapter;
  /**
   * Replaced wholesale by every buildSections call; the adapter reads it on each call and so picks
   * up a rebuilt list after notifyDataSetChanged.
   */
  ArrayList<SettingsSection> sections;
  /**
   * Read by getView for checkbox rows, so it must be assigned before the adapter is attached.
   */
  SharedPreferences prefs;

  /**
   * A section always starts with a header row built from its name, so its row count is at least
   * one.
   */
  private static class SettingsSection {
    public SettingsSection(String name) {
      rows = new ArrayList<>();
      rows.add(new SettingsRow(name, true));
    }

    ArrayList<SettingsRow> rows;
  }

  /**
   * The base onClick does nothing, so header rows and plain rows ignore taps; only anonymous
   * subclasses react.
   */
  private static class SettingsRow {
    String title;
    String subtitle;
    String imageUrl;
    String prefKey;
    boolean hasCheckbox;
    boolean defaultChecked;
    boolean isHeader;

    /**
     * Header constructor leaves subtitle and prefKey null, so headers have no footer or
     * preference.
     */
    SettingsRow(String title, boolean isHeader) {
      this.imageUrl = null;
      this.title = title;
      this.hasCheckbox = false;
      this.isHeader = isHeader;
    }

    SettingsRow(String title) {
      this(title, null, null, false, false);
    }

    SettingsRow(String title, String subtitle, String prefKey, boolean hasCheckbox, boolean defaultChecked) {
      this.imageUrl = null;
      this.title = title;
      this.subtitle = subtitle;
      this.prefKey = prefKey;
      this.hasCheckbox = hasCheckbox;
      this.defaultChecked = defaultChecked;
    }

    String getTitle() {
      return title;
    }

    String getFooter() {
      return subtitle;
    }

    void onClick() {
    }
  }

  /**
   * Presents all sections as one flat list whose positions run through each section's rows in
   * order.
   */
  class SettingsAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      int count = 0;
      for (SettingsSection section : sections) {
        count += section.rows.size();
      }
      return count;
    }

    /**
     * Finds the row by subtracting each earlier section's size. Example: sections of 3 and 2 rows,
     * position 4: 3 > 4 fails so currentPos becomes 1, then 2 > 1 returns row 1 of the second
     * section. A position past the end returns null.
     */
    @Override
    public SettingsRow getItem(int position) {
      boolean found = false;
      SettingsRow ret = null;
      int currentPos = position;
      for (int i = 0; i < sections.size() && !found; i++) {
        SettingsSection section = sections.get(i);
        if (section.rows.size() > currentPos) {
          ret = section.rows.get(currentPos);
          found = true;
        } else {
          currentPos -= section.rows.size();
        }
      }
      return ret;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    /**
     * Two view types keep recycled views matched to their layout: headers (0) and click rows (1),
     * as returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      SettingsRow row = getItem(position);
      return row.isHeader ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      SettingsRow row = getItem(position);
      View view = convertView;
      if (row.isHeader) {
        if (view == null) {
          // Inflated without a parent; the ListView attaches it itself.
          view = getLayoutInflater().inflate(R.layout.settings_row_header, null);
        }
        FLStaticTextView titleView = (FLStaticTextView) view.findViewById(R.id.title);
        if (titleView == null) {
          return view;
        }
        // Header titles are shown in upper case.
        titleView.setText(row.title.toUpperCase());
        return view;
      } else {
        if (view == null) {
          view = getLayoutInflater().inflate(R.layout.settings_click_row, null);
        }
        FLTextLabel titleView = (FLTextLabel) view.findViewById(R.id.settings_click_row_text);
        if (titleView == null) {
          return view;
        }
        titleView.setText(row.getTitle());
        final FLTextLabel footer = (FLTextLabel) view.findViewById(R.id.settings_click_row_footer);
        if (footer != null) {
          String footerText = row.getFooter();
          // A null footer hides the footer view entirely instead of showing empty text.
          if (footerText != null) {
            footer.setText(footerText);
            footer.setVisibility(View.VISIBLE);
          } else {
            footer.setVisibility(View.GONE);
          }
        }
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
        if (row.hasCheckbox) {
          checkBox.setVisibility(View.VISIBLE);
          // The checkbox state comes from the preference each time the view is bound, falling back
          // to the row's default when the key is unset.
          checkBox.setChecked(prefs.getBoolean(row.prefKey, row.defaultChecked));
          checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // When the manager is read-only the checkbox still toggles on screen but the new
              // value is not written.
              if (flipboardManager.isReadOnly()) {
                return;
              }
              prefs.edit().
                      putBoolean(row.prefKey, checkBox.isChecked()).
                      apply();
            }
          });
        } else {
          // A recycled view may still carry the listener of an earlier checkbox row, so it is
          // cleared here.
          checkBox.setOnClickListener(null);
          checkBox.setVisibility(View.INVISIBLE);
        }
        FLMediaView image = (FLMediaView) view.findViewById(R.id.settings_click_row_image);
        if (row.imageUrl != null) {
          image.setScaleType(ImageView.ScaleType.FIT_CENTER);
          ImageLoader.with(SettingsDensityActivity.this).
                  load(row.imageUrl).
                  into(image);
          image.setVisibility(View.VISIBLE);
        } else {
          image.setVisibility(View.GONE);
        }
      }
      return view;
    }
  }

  /**
   * Maps a stored density value to its label. Null means no choice: the global row shows the auto
   * label, a section row shows same-as-everywhere. Only "highDensity" and "lowDensity" get their
   * own labels; any other value, including "smartDensity", shows the auto label.
   */
  public static String densityLabel(String what, boolean global) {
    String high = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_high_density);
    String low = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_low_density);
    String auto = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_auto_density);
    String same = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_same_as_everywhere);
    if (what == null) {
      return global ? auto : same;
    }

    if (what.equals("highDensity")) {
      return high;
    } else if (what.equals("lowDensity")) {
      return low;
    }
    return auto;
  }

  /**
   * Builds one section: the header, the global row, and a section row only when the section lookup
   * succeeds.
   */
  void buildSections() {
    sections = new ArrayList<>();

    SettingsDensityActivity.SettingsSection s = new SettingsSection(getString(R.string.prominence_override_density_display));
    sections.add(s);
    // Captured once here; the row's footer and picker keep this value until buildSections runs
    // again.
    final String globalDensityPref = FlipboardManager.getInstance().getUser().getProminenceOverrideType();
    SettingsRow clickRow = new SettingsRow(FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_density_global)) {
      @Override
      String getFooter() {
        return densityLabel(globalDensityPref, true);
      }

      @Override
      void onClick() {
        showDensityPicker(null, globalDensityPref);
      }
    };
    s.rows.add(clickRow);

    // Without the extra, the cover stories section id is used.
    String sectionId = getIntent().getStringExtra("extra_section_id");
    if (sectionId == null) {
      sectionId = "auth/flipboard/coverstories";
    }
    final Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
    if (section != null) {
      // Captured like the global value, so a change needs a rebuild to show up.
      final String sectionOverride = section.getMeta().getProminenceOverrideType();
      clickRow = new SettingsRow(StringFormatter.format(FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_density_section), section.getTitle())) {
        @Override
        String getFooter() {
          return densityLabel(sectionOverride, false);
        }

        @Override
        void onClick() {
          showDensityPicker(section, sectionOverride);
        }
      };
      s.rows.add(clickRow);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stops setup when the activity is already finishing after super.onCreate.
    if (isFinishing()) {
      return;
    }

    setContentView(R.layout.settings_screen);
    getFLToolbar().setTitle(getText(R.string.settings_vc_title));
    final ListView lv = (ListView) findViewById(R.id.settings_listview);
    // Preferences are loaded before the adapter is created, since getView reads them.
    prefs = PrefsUtil.get(this, PrefsUtil.Name.flipboard_settings);
    buildSections();
    adapter = new SettingsAdapter();
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(this);
  }

  @Override
  public String getScreenName() {
    return "settings_density";
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions map through getItem, so a tap on a header calls the empty base onClick.
    adapter.getItem(position).onClick();
  }

  /**
   * Opens a single-choice dialog; a null section means the global setting. Option labels and
   * stored values are parallel lists indexed by the picked position.
   */
  void showDensityPicker(final Section section, String currentPref) {
    final AlertDialogFragment f = new AlertDialogFragment();
    String high = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_high_density);
    String low = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_low_density);
    String auto = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_auto_density);
    String same = FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_same_as_everywhere);
    List<String> options;
    final List<String> valueList;
    // The section picker has four entries where null means same-as-everywhere and "smartDensity"
    // means auto; the global picker has three, where null means auto.
    if (section != null) {
      options = Arrays.asList(new String[]{same, auto, high, low});
      valueList = Arrays.asList(new String[] { null, "smartDensity", "highDensity", "lowDensity"});
    } else {
      options = Arrays.asList(new String[]{auto, high, low});
      valueList = Arrays.asList(new String[] { null, "highDensity", "lowDensity"});
    }
    // List.indexOf accepts null, so an unset preference selects index 0. Example: global
    // "lowDensity" gives 2. A value not in the list gives -1, so any pick then counts as a change.
    final int selected = valueList.indexOf(currentPref);

    f.setItems(options.toArray(new String[0]), selected);
    f.setTitle(FlipboardManager.getInstance().getContext().getResources().getString(R.string.prominence_override_density_display));
    f.setListener(new DialogListener() {
      @Override
      public void onItemSelected(DialogFragment dialog, int which) {
        super.onItemSelected(dialog, which);
        // Picking the already selected entry writes nothing.
        if (which != selected) {
          if (section != null) {
            // Section choices go into the section meta and are persisted with saveMeta; global
            // choices are set on the user.
            section.getMeta().setProminenceOverrideType(valueList.get(which));
            section.saveMeta();
          } else {
            FlipboardManager.getInstance().getUser().setProminenceOverrideType(valueList.get(which));
          }
        }

        // Rebuilt after every pick so the rows capture the new values and their labels update.
        buildSections();
        adapter.notifyDataSetChanged();
      }
    });
    f.show(this, "display_options");
  }
}
