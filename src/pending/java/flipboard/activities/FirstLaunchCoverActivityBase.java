package flipboard.activities;

import android.content.Context;

import f.b_2;

public abstract class FirstLaunchCoverActivityBase extends FlipboardActivity {
    private boolean injected = false;

    /**
     * Registering in the constructor makes injection run when the activity's context becomes
     * available.
     */
    FirstLaunchCoverActivityBase() {
        super();
        registerInjector();
    }

    private void registerInjector() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                inject();
            }
        });
    }

    /**
     * The flag makes repeat calls do nothing. The cast fails unless the component implements
     * FirstLaunchCoverActivityInjector.
     */
    @Override
    protected void inject() {
        if (!injected) {
            injected = true;
            ((FirstLaunchCoverActivityInjector) ((qj.c_2) qj.e_2.a(this)).y()).injectFirstLaunchCover(((FirstLaunchCoverActivity) qj.e_2.a(this)));
        }
    }
}
