/*
 * Injects FlipboardLocalTvActivity's members at most once, from a listener that the constructor
 * passes to addOnContextAvailableListener and whose callback calls inject().
 */
package flipboard.activities;

import android.content.Context;

import f.b_2;

public abstract class FlipboardLocalTvActivityBase extends FlipboardActivity {
    private boolean injected = false;

    FlipboardLocalTvActivityBase() {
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

    @Override
    protected void inject() {
        // The flag is set before the injector call, so later calls to inject() do nothing.
        if (!injected) {
            injected = true;
            ((FlipboardLocalTvActivityInjector) ((qj.c_2) qj.e_2.a(this)).y()).injectLocalTv(((FlipboardLocalTvActivity) qj.e_2.a(this)));
        }
    }
}
