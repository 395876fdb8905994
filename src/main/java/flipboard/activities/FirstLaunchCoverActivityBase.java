/*
 * Injects the first-launch cover activity's members through the generated component, at most once
 * per instance, when the listener registered in the constructor fires.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.UnsafeCasts;

public abstract class FirstLaunchCoverActivityBase extends FlipboardActivity {
    private boolean injected = false;

    FirstLaunchCoverActivityBase() {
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
            // Set before the call so any later inject() skips the injection. The unchecked cast
            // assumes this object is a FirstLaunchCoverActivity at runtime.
            injected = true;
            ((FirstLaunchCoverActivityInjector) generatedComponent()).injectFirstLaunchCover(((FirstLaunchCoverActivity) UnsafeCasts.unsafeCast(this)));
        }
    }
}
