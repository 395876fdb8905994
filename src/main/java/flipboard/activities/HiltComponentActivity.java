/*
 * Base activity that lazily builds one ActivityComponentManager per instance and uses its
 * component to inject this activity once, from a context-available listener registered in the
 * constructor. generatedComponent() goes through getComponentManager(), so the first injection
 * also creates the manager. The default view-model factory is routed through Hilt's
 * DefaultViewModelFactories, with the superclass factory passed along.
 */
package flipboard.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

abstract class HiltComponentActivity extends AppCompatActivity
    implements GeneratedComponentManager<Object> {
  /**
   * Volatile so the double-checked read outside the lock sees a fully built manager.
   */
  private volatile ActivityComponentManager componentManager;

  // Used to create the ComponentManager lazily.
  private final Object lock = new Object();

  private boolean injected = false;

  HiltComponentActivity() {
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

  /** Returns the component manager, creating it on first use. */
  public final ActivityComponentManager getComponentManager() {
    // The second null check inside the lock stops two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (lock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /** Creates the component manager. */
  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before injecting so a second listener call does nothing.
      injected = true;
      ((ActivityInjector) generatedComponent()).injectActivity(((FlipboardActivity) UnsafeCasts.unsafeCast(this)));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  /** Returns the generated component. */
  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }
}
