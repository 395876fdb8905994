/*
 * Dagger factory returning the SectionFeedViewModelKey string from get() and viewModelKey(),
 * throwing NullPointerException if it were null.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SectionFeedViewModelKeys implements Factory<String> {
  @Override
  public String get() {
    return viewModelKey();
  }

  public static String viewModelKey() {
    return Preconditions.checkNotNullFromProvides(SectionFeedViewModelKey.viewModelKey());
  }
}
