/*
 * Base activity that creates a Hilt activity component on first demand and injects the concrete
 * BranchLaunchActivity once, when the activity's context becomes available. The constructor
 * registers a context listener. When the listener fires, injectIfNeeded casts the component
 * returned by generatedComponent to BranchLaunchInjector and injects this instance.
 * getComponentManager creates the ActivityComponentManager lazily under a lock, so the component
 * exists before the first injection uses it.
 */
package com.flipboard.branch;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import app.util.Casts;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class BaseBranchLaunchActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {
    /**
     * Volatile because it is read without the lock, so a manager built under the lock is seen
     * fully built by other threads.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    /**
     * Guards injectIfNeeded so injection runs at most once per instance, even if the context
     * listener fires again.
     */
    private boolean injected = false;

    /**
     * Registers the listener during construction so that injection happens as soon as the context
     * becomes available.
     */
    BaseBranchLaunchActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                BaseBranchLaunchActivity.this.injectIfNeeded();
            }
        });
    }

    /**
     * The first check avoids locking on every call, and the second check inside the lock stops two
     * threads from each creating a manager.
     */
    public final ActivityComponentManager getComponentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    /**
     * Overridable factory hook that getComponentManager calls under the lock, at most once per
     * instance.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    /**
     * The flag is set before injecting, so a re-entrant call during inject does nothing; the cast
     * requires this object to be a BranchLaunchActivity.
     */
    protected void injectIfNeeded() {
        if (!injected) {
            injected = true;
            ((BranchLaunchInjector) generatedComponent()).inject((BranchLaunchActivity) Casts.cast(this));
        }
    }

    /**
     * Wraps the default factory with Hilt's activity factory so that view models requested through
     * this activity can come from Hilt.
     */
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Delegates to the lazily created manager, so the first call here also creates it.
     */
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }
}
