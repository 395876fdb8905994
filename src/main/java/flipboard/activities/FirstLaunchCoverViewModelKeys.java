/*
 * Dagger factory whose get() and static viewModelKey() both return the
 * FirstLaunchCoverViewModelKey string, throwing NullPointerException if it were null.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FirstLaunchCoverViewModelKeys implements Factory<String> {
  @Override
  public String get() {
    return viewModelKey();
  }

  public static String viewModelKey() {
    return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModelKey.viewModelKey());
  }
}
