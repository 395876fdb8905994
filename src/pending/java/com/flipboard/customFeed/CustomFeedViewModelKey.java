package com.flipboard.customFeed;

import threading.ProviderAdapter;
import inject.ProvidesFactory;

public final class CustomFeedViewModelKey implements ProvidesFactory {
    /**
     * Same string as CustomFeedViewModelName, passed through ProviderAdapter.checkNotNull.
     */
    public static String getViewModelKey() {
        return ProviderAdapter.checkNotNull(CustomFeedViewModelName.getClassName());
    }
}
