/*
 * Single injection hook; HiltComponentActivity.inject() hands it the current activity as a
 * FlipboardActivity.
 */
package flipboard.activities;

public interface ActivityInjector {
  void injectActivity(FlipboardActivity activity);
}
