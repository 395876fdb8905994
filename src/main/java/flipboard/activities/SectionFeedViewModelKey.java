/*
 * Returns a fixed string naming the SectionFeedViewModel class, for use as a key.
 */
package flipboard.activities;

public final class SectionFeedViewModelKey {
  public static String viewModelKey() {
    return "flipboard.activities.SectionFeedViewModel";
  }
}
