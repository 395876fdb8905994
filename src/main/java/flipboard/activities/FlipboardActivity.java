package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle4.LifecycleProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dialogs.ProgressDialogFragment;
import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.FeedbackToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * The base of the app's screens. Its fields are injected through the application's component
 * when the activity's context becomes available.
 */
public abstract class FlipboardActivity extends HiltComponentActivity {
  public FlipboardManager flipboardManager;
  /** The app's settings (flipboard_settings). */
  public SharedPreferences prefs;
  /** Whether another screen of the app started this one (the "launched_by_flipboard_activity" extra). */
  public boolean launchedByFlipboard;
  /** Whether the system's window transition runs when the screen closes; a screen that animates itself turns it off. */
  public boolean useDefaultTransition = true;
  /** Whether the screen's content takes plain touches; a screen whose content pages itself (a flip view) turns it off. */
  public boolean touchEnabled = true;

  /** Every screen between its onCreate and onDestroy, oldest first. */
  private static final List<FlipboardActivity> liveActivities = new ArrayList<>();

  private final LifecycleProvider<Lifecycle.Event> lifecycleBinder = AndroidLifecycle.createLifecycleProvider(this);
  private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
  private FLToolbar flToolbar;
  private FeedbackToast dialogHelper;
  private AlertDialog progressDialog;
  private boolean started;

  /** Handles a back press before the screen does; returns whether it consumed it. */
  public interface OnBackPressedListener {
    boolean onBackPressed();
  }

  /** Receives the result of a screen started with {@link #launchActivityForResult}. */
  public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
  }

  /** Binds a stream to this screen: it ends when the screen reaches the opposite lifecycle event. */
  public LifecycleProvider<Lifecycle.Event> getLifecycleBinder() {
    return lifecycleBinder;
  }

  /** Runs the action on every live screen of the given class. */
  public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, Consumer<T> action) {
    for (FlipboardActivity activity : new ArrayList<>(liveActivities)) {
      if (type.isInstance(activity)) {
        action.accept(type.cast(activity));
      }
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    launchedByFlipboard = getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
    openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
    liveActivities.add(this);
    updateRequestedOrientation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumeTime = System.currentTimeMillis();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (resumeTime > 0) {
      activeTime += System.currentTimeMillis() - resumeTime;
    }
    resumeTime = 0;
  }

  @Override
  protected void onStart() {
    super.onStart();
    started = true;
  }

  @Override
  protected void onStop() {
    started = false;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    liveActivities.remove(this);
    dismissProgressDialog();
    super.onDestroy();
  }

  /** Between onStart and onStop (isResumed, between onResume and onPause, is the platform's). */
  public boolean isStarted() {
    return started;
  }

  /** The screen's content frame, the parent of the view set as its content. */
  public View getContentView() {
    return findViewById(android.R.id.content);
  }

  /** The name the screen reports itself under; screens override it. */
  public String getScreenName() {
    return getClass().getSimpleName();
  }

  /** Where the user came from, as the opening screen passed it ("extra_nav_from"). */
  public String getNavFrom() {
    return getIntent().getStringExtra("extra_nav_from");
  }

  /** Every start passes here: the opened screen learns that the app opened it; a value already set is kept. */
  @Override
  public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
    if (!intent.hasExtra("launched_by_flipboard_activity")) {
      intent.putExtra("launched_by_flipboard_activity", true);
    }
    super.startActivityForResult(intent, requestCode, options);
  }

  /** The screen's pages: back flips to the previous page before it leaves the screen. */
  public void setFlipView(FlipView flipView) {
    addOnBackPressedListener(() -> {
      if (flipView.getCurrentPageIndex() > 0) {
        flipView.setCurrentPage(flipView.getCurrentPageIndex() - 1, true);
        return true;
      }
      return false;
    });
  }

  /** Takes the toolbar as this screen's own: its navigation button navigates up. */
  public void setupToolbar(FLToolbar toolbar) {
    flToolbar = toolbar;
    toolbar.setNavigationOnClickListener(v -> onSupportNavigateUp());
  }

  /** The toolbar set up with {@link #setupToolbar}, else the one of the layout (R.id.toolbar), or null. */
  public FLToolbar getFLToolbar() {
    if (flToolbar == null) {
      flToolbar = findViewById(R.id.toolbar);
    }
    return flToolbar;
  }

  /** Up leaves the screen the way back does. */
  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /** The screen's feedback HUD: a toast with a success or failure icon. */
  public FeedbackToast getDialogHelper() {
    if (dialogHelper == null) {
      dialogHelper = new FeedbackToast(this);
    }
    return dialogHelper;
  }

  public void addOnBackPressedListener(OnBackPressedListener listener) {
    backPressedListeners.add(listener);
  }

  public void removeOnBackPressedListener(OnBackPressedListener listener) {
    backPressedListeners.remove(listener);
  }

  /** The listener added last is asked first; the screen handles the press when none consumes it. */
  @Override
  public void onBackPressed() {
    for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
      if (backPressedListeners.get(i).onBackPressed()) {
        return;
      }
    }
    super.onBackPressed();
  }

  /** Starts the screen; its result goes to the listener (and to onActivityResult as usual). */
  public void launchActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
    StateViewModel state = getStateViewModel();
    Map<Integer, ActivityResultListener> listeners = state.getItemsById() == null ? new HashMap<>() : new HashMap<>(state.getItemsById());
    listeners.put(requestCode, listener);
    state.setItemsById(listeners);
    startActivityForResult(intent, requestCode);
  }

  /** Keeps the result listeners across a recreation of the screen. */
  private StateViewModel getStateViewModel() {
    return new ViewModelProvider(this).get(StateViewModel.class);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    StateViewModel state = getStateViewModel();
    ActivityResultListener listener = state.getItemsById() == null ? null : state.getItemsById().get(requestCode);
    if (listener != null) {
      Map<Integer, ActivityResultListener> listeners = new HashMap<>(state.getItemsById());
      listeners.remove(requestCode);
      state.setItemsById(listeners);
      listener.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * A builder of the screen's progress dialog (a spinner and a message). The dialog it shows is the
   * one {@link #dismissProgressDialog} takes down; a new one replaces the one showing.
   */
  public MaterialAlertDialogBuilder progressDialogBuilder() {
    return new ProgressDialogFragment.Builder(this) {
      @NonNull
      @Override
      public AlertDialog create() {
        dismissProgressDialog();
        progressDialog = super.create();
        return progressDialog;
      }
    };
  }

  /** Also runs as the screen goes away, so its progress dialog never outlives it. */
  public void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /** Shows the builder's dialog unless the screen is going away; returns it, or null. */
  @Nullable
  public AlertDialog showDialog(AlertDialog.Builder builder) {
    if (isFinishing() || isDestroyed()) {
      return null;
    }
    return builder.show();
  }

  /** Dismisses the dialog unless the screen is already gone. */
  public void dismissDialogSafely(DialogInterface dialog) {
    if (dialog != null && !isDestroyed()) {
      dialog.dismiss();
    }
  }

  /** Time spent on the screen while resumed, in ms, up to its last pause. */
  public long activeTime;
  /** When the screen was last resumed (System.currentTimeMillis()); 0 while it is not. */
  public long resumeTime;
  /** Whether the screen was opened from a section feed's item ("opened_from_seneca"). */
  public boolean openedFromSeneca;
  /** Whether the screen leaves touches to the app's own handling; the video screen turns it off. */
  public boolean isTouchEnabled = true;

  /** Phones show the app's screens in portrait; a screen that turns with the device overrides this. */
  public void updateRequestedOrientation() {
    if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /** Dark status bar icons on a light screen ([light] true), light ones otherwise. */
  public void setLightStatusBar(boolean light) {
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(light);
  }

  /** Lays the screen out behind the system bars. */
  public void setUsesFullscreenLayout(boolean fullscreen) {
    usesFullscreenLayout = fullscreen;
    applyFullscreen();
  }

  private boolean usesFullscreenLayout;

  /** Lays the screen out again as {@link #setUsesFullscreenLayout} last asked (after a configuration change). */
  public void applyFullscreen() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), !usesFullscreenLayout);
  }

  /** Whether a swipe may take the user back out of the screen (the detail screen turns it off while its page scrolls). */
  public boolean swipeBackEnabled = true;

  /** Whether the screen hosts bottom sheets (the item actions' sheets). */
  public boolean bottomSheetEnabled;

  public void setBottomSheetEnabled(boolean enabled) {
    bottomSheetEnabled = enabled;
  }

  /** The items the screen shows, if any. */
  @Nullable
  public List<FeedItem> getItems() {
    return null;
  }

  private final Map<Integer, PublishSubject<Boolean>> permissionRequests = new HashMap<>();

  /** Whether the user grants [permission]: at once when it is held, else once the user answers the system's request. */
  public Observable<Boolean> requestPermission(String permission) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      return Observable.just(true);
    }
    PublishSubject<Boolean> answer = PublishSubject.create();
    int requestCode = PERMISSION_REQUEST_BASE + nextPermissionRequest++;
    permissionRequests.put(requestCode, answer);
    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    return answer;
  }

  private static final int PERMISSION_REQUEST_BASE = 0x4000;
  private int nextPermissionRequest;

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PublishSubject<Boolean> answer = permissionRequests.remove(requestCode);
    if (answer != null) {
      answer.onNext(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
      answer.onComplete();
    }
  }

  /** The section the screen shows, if any. */
  @Nullable
  public Section getSection() {
    return null;
  }

  /** The screen's own leaving animation, applied as it finishes; the platform's by default. */
  protected void applyExitTransition() {
  }

  @Override
  public void finish() {
    super.finish();
    if (!useDefaultTransition) {
      overridePendingTransition(0, 0);
    }
    applyExitTransition();
  }

  /** The screen can still show things: it is neither finishing nor destroyed. */
  public boolean isActive() {
    return !isFinishing() && !isDestroyed();
  }

  private com.flipboard.bottomsheet.BottomSheetLayout bottomSheetLayout;

  /** The layer over the screen's content that sheets (the share sheet) slide up in. */
  public com.flipboard.bottomsheet.BottomSheetLayout getBottomSheetLayout() {
    if (bottomSheetLayout == null) {
      bottomSheetLayout = new com.flipboard.bottomsheet.BottomSheetLayout(this);
      addContentView(bottomSheetLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return bottomSheetLayout;
  }
}
