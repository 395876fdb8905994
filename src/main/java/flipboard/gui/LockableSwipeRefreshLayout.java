/*
 * setEnabled also sets swipeEnabled, and while it is false dispatchTouchEvent drops every event
 * before the layout or its children see it. A child's requestDisallowInterceptTouchEvent is
 * recorded and passed on to the parent. The layout then stops intercepting until the gesture ends
 * with UP or CANCEL, which clears the flag.
 */
package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * {@link SwipeRefreshLayout} that has an extra boolean that lets you disable all touches.
 */
public class LockableSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean swipeEnabled = true;
    private boolean interceptDisallowed = false;

    public LockableSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;  // block all touches.
        }
        boolean ret = super.dispatchTouchEvent(ev);
        // The flag is cleared after the base dispatch, so the gesture's final event is still
        // handled with the child's request in effect.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            interceptDisallowed = false;
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !interceptDisallowed && super.onInterceptTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Keeps the flag for onInterceptTouchEvent and passes the request directly to the parent.
        interceptDisallowed = disallowIntercept;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.swipeEnabled = enabled;
    }

}
