package flipboard.activities;

import androidx.lifecycle.Lifecycle;

import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle4.LifecycleProvider;

import flipboard.service.FlipboardManager;

/**
 * The base of the app's screens. Its fields are injected through the application's component
 * when the activity's context becomes available.
 */
public abstract class FlipboardActivity extends HiltComponentActivity {
  public FlipboardManager flipboardManager;

  private final LifecycleProvider<Lifecycle.Event> lifecycleBinder = AndroidLifecycle.createLifecycleProvider(this);

  /** Binds a stream to this screen: it ends when the screen reaches the opposite lifecycle event. */
  public LifecycleProvider<Lifecycle.Event> getLifecycleBinder() {
    return lifecycleBinder;
  }
}
