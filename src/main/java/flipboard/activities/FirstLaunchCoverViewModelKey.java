/*
 * Returns a fixed string naming the FirstLaunchCoverViewModel class, for use as a key.
 */
package flipboard.activities;

public final class FirstLaunchCoverViewModelKey {
  public static String viewModelKey() {
    return "flipboard.activities.FirstLaunchCoverViewModel";
  }
}
