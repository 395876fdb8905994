/*
 * Holds the fully qualified class name of CustomFeedTuningViewModel as a constant string.
 */
package com.flipboard.customFeed;

public final class CustomFeedTuningViewModelName {
    public static String getClassName() {
        return "com.flipboard.customFeed.CustomFeedTuningViewModel";
    }
}
