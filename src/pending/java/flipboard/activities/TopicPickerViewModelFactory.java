package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import in.a_2;

/**
 * Every call builds a new view model from the given BranchProvider. Nothing is cached.
 */
public final class TopicPickerViewModelFactory implements a_2 {
  public static TopicPickerActivity.TopicPickerViewModel newInstance(BranchProvider branch) {
    return new TopicPickerActivity.TopicPickerViewModel(branch);
  }
}
