/*
 * Injects SectionActivity's members at most once, through the generated component, when the
 * listener added in the constructor fires for an available context.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.UnsafeCasts;

public abstract class SectionActivityBase extends FlipboardActivity {
    private boolean injected = false;

    SectionActivityBase() {
        super();
        registerInjector();
    }

    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!injected) {
            // The flag is set first so any later inject() call returns without injecting again.
            // The cast assumes the instance is a SectionActivity.
            injected = true;
            ((SectionActivityInjector) generatedComponent()).injectSectionActivity(((SectionActivity) UnsafeCasts.unsafeCast(this)));
        }
    }
}
