package com.flipboard.composeBridge;

import contextaware.ContextAvailableListener;
import app.util.Casts;
import hilt.GeneratedComponentProvider;
import flipboard.activities.FlipboardActivity;

import android.content.Context;

public abstract class BaseComposeBridgeActivity extends FlipboardActivity {
    /**
     * This flag is separate from the superclass, because the override below does not call super
     * and alone decides whether injection has run.
     */
    private boolean injected2 = false;

    BaseComposeBridgeActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new ContextAvailableListener() {
            @Override // contextaware.ContextAvailableListener
            public void onContextAvailable(Context context) {
                BaseComposeBridgeActivity.this.injectIfNeeded();
            }
        });
    }

    /**
     * The cast to GeneratedComponentProvider throws ClassCastException if a subclass does not
     * implement it.
     */
    @Override // flipboard.activities.FlipboardActivity
    protected void injectIfNeeded() {
        if (!injected2) {
            injected2 = true;
            ((ComposeBridgeInjector) ((GeneratedComponentProvider) Casts.cast(this)).generatedComponent()).inject((ComposeBridgeActivity) Casts.cast(this));
        }
    }
}
