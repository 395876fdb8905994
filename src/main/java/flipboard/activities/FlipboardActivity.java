package flipboard.activities;

import flipboard.service.FlipboardManager;

/**
 * The base of the app's screens. Its fields are injected through the application's component
 * when the activity's context becomes available.
 */
public abstract class FlipboardActivity extends HiltComponentActivity {
  public FlipboardManager flipboardManager;
}
