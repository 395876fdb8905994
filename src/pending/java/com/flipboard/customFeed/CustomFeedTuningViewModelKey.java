package com.flipboard.customFeed;

import threading.ProviderAdapter;
import inject.ProvidesFactory;

public final class CustomFeedTuningViewModelKey implements ProvidesFactory {
    /**
     * Same string as CustomFeedTuningViewModelName, passed through ProviderAdapter.checkNotNull.
     */
    public static String getViewModelKey() {
        return ProviderAdapter.checkNotNull(CustomFeedTuningViewModelName.getClassName());
    }
}
