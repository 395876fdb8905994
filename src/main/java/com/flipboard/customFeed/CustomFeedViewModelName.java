/*
 * Holds the fully qualified class name of CustomFeedViewModel as a constant string.
 */
package com.flipboard.customFeed;

public final class CustomFeedViewModelName {
    public static String getClassName() {
        return "com.flipboard.customFeed.CustomFeedViewModel";
    }
}
