package flipboard.activities;

import com.flipboard.branch.BranchManager;

/**
 * Writes the branch field directly, so that field cannot be private.
 */
public final class FirstLaunchCoverMembersInjector {
  public static void injectBranch(FirstLaunchCoverActivity instance, BranchManager branch) {
    instance.branch = branch;
  }
}
