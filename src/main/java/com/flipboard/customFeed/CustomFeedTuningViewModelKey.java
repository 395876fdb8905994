/*
 * Dagger factory that supplies the tuning view model's fully qualified class name, read from
 * CustomFeedTuningViewModelName and checked to be non-null.
 */
package com.flipboard.customFeed;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CustomFeedTuningViewModelKey implements Factory<String> {
    @Override
    public String get() {
        return getViewModelKey();
    }

    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(CustomFeedTuningViewModelName.getClassName());
    }
}
