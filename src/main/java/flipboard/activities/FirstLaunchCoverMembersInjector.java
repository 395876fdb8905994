/*
 * Assigns the given BranchProvider straight to the activity's branch field, with no null check.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

public final class FirstLaunchCoverMembersInjector {
  public static void injectBranch(FirstLaunchCoverActivity instance, BranchProvider branch) {
    instance.branch = branch;
  }
}
