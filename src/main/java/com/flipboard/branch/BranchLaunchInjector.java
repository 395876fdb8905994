package com.flipboard.branch;

/**
 * Injection entry point that fills a BranchLaunchActivity's dependencies from the activity
 * component.
 */
public interface BranchLaunchInjector {
    void inject(BranchLaunchActivity branchLaunchActivity);
}
