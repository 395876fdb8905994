/*
 * Entry point the first-launch cover base class calls on the generated component to inject that
 * activity.
 */
package flipboard.activities;

public interface FirstLaunchCoverActivityInjector {
  void injectFirstLaunchCover(FirstLaunchCoverActivity activity);
}
