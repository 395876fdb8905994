package flipboard.activities;

import in.a_2;

import rj.b_2;

/**
 * Built from TopicPickerViewModelKey, so both change together.
 */
public final class TopicPickerViewModelKeys implements a_2 {
  public static String viewModelKey() {
    return b_2.c(TopicPickerViewModelKey.viewModelKey());
  }
}
