package flipboard.activities;

import in.a_2;

import rj.b_2;

/**
 * Built from SectionFeedViewModelKey, so both change together.
 */
public final class SectionFeedViewModelKeys implements a_2 {
  public static String viewModelKey() {
    return b_2.c(SectionFeedViewModelKey.viewModelKey());
  }
}
