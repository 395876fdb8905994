/*
 * Tells a fragment's view tree, through PageVisibility, when its page becomes shown or hidden.
 * onResume and onPause dispatch only when there is no parent fragment or the parent's visible hint
 * is true, and this fragment's last hint was visible. A hint change while resumed dispatches at
 * once. The boolean passed to notifyResumed and notifyPaused is true from the lifecycle and false
 * from hint changes, and it is only logged.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import pages.PageVisibility;

/**
 * Base class for page fragments that tell their views when the page is shown or hidden.
 */
public abstract class PageFragment extends LifecycleFragment {
    private final static flipboard.util.FlipLog LOG = flipboard.util.FlipLog.create("pages", true);

    private final String tag = getClass().getSimpleName();
    /**
     * Last value given to setUserVisibleHint. It starts true so fragments never given a hint still
     * dispatch.
     */
    private boolean userVisible = true;

    public void notifyResumed(boolean isResuming) {
        LOG.debug("> %s , isResuming: %s", tag, isResuming);
        // Skipped when the fragment has no view.
        if (getView() != null) {
            PageVisibility.dispatch(getView(), true);
        }
    }

    public void notifyPaused(boolean isPausing) {
        LOG.debug("  %s < , isPausing: %s", tag, isPausing);
        if (getView() != null) {
            PageVisibility.dispatch(getView(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parentFragment = getParentFragment();
        if ((parentFragment == null || parentFragment.getUserVisibleHint()) && userVisible) {
            notifyPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parentFragment = getParentFragment();
        if ((parentFragment == null || parentFragment.getUserVisibleHint()) && userVisible) {
            notifyResumed(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                notifyResumed(false);
            }
            else {
                notifyPaused(false);
            }
        }
        userVisible = isVisibleToUser;
    }

}
