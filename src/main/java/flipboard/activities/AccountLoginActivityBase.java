/*
 * Injects the account-login activity's members at most once, through the generated component's
 * onAccountLogin, from a listener that the constructor registers for when a context becomes
 * available.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.UnsafeCasts;

public abstract class AccountLoginActivityBase extends FlipboardActivity {
    private boolean injected = false;

    AccountLoginActivityBase() {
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
        // The flag makes repeat calls do nothing. Because inject() is virtual, every caller
        // reaches this override.
        if (!injected) {
            injected = true;
            ((AccountLoginCallback) generatedComponent()).onAccountLogin(((AccountLoginActivity) UnsafeCasts.unsafeCast(this)));
        }
    }
}
