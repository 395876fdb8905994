package flipboard.activities;

import com.flipboard.branch.BranchManager;

import in.a_2;

/**
 * Every call builds a new view model from the given BranchManager. Nothing is cached.
 */
public final class TopicPickerViewModelFactory implements a_2 {
  public static TopicPickerActivity.TopicPickerViewModel newInstance(BranchManager branch) {
    return new TopicPickerActivity.TopicPickerViewModel(branch);
  }
}
