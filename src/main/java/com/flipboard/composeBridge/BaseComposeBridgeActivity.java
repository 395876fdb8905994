/*
 * Injects the concrete ComposeBridgeActivity once, when its context becomes available. It does
 * this by casting itself to a GeneratedComponentManager and calling the ComposeBridgeInjector
 * obtained from that component. It overrides FlipboardActivity's inject method, so the once-only
 * guard covers every path that reaches inject.
 */
package com.flipboard.composeBridge;

import androidx.activity.contextaware.OnContextAvailableListener;
import app.util.Casts;
import dagger.hilt.internal.GeneratedComponentManager;
import flipboard.activities.FlipboardActivity;

import android.content.Context;

public abstract class BaseComposeBridgeActivity extends FlipboardActivity {
    /**
     * Set before injecting, so any later call to inject, from the listener or elsewhere, returns
     * without injecting again.
     */
    private boolean injected2 = false;

    BaseComposeBridgeActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override // androidx.activity.contextaware.OnContextAvailableListener
            public void onContextAvailable(Context context) {
                BaseComposeBridgeActivity.this.inject();
            }
        });
    }

    @Override // flipboard.activities.FlipboardActivity
    protected void inject() {
        if (!injected2) {
            injected2 = true;
            ((ComposeBridgeInjector) ((GeneratedComponentManager<?>) Casts.cast(this)).generatedComponent()).inject((ComposeBridgeActivity) Casts.cast(this));
        }
    }
}
