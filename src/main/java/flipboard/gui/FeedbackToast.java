/*
 * A Toast with a custom icon-and-text layout, plus static helpers that post a failure, success or
 * plain message to an activity's dialog helper through postOnMainThread. The instance methods set
 * the icon and text and then call show. An icon id of 0 hides the icon. reset hides the container
 * and clears the icon and text; show makes the container visible again.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FeedbackToast extends Toast {

    private final ImageView iconView;
    private final TextView messageView;
    private final ViewGroup container;

    private FeedbackToast(Context context, int icon, String message) {
        super(context);

        // The inflated layout is wrapped in a FrameLayout that serves as the toast view, so reset
        // and show can toggle its visibility.
        container = new FrameLayout(context);
        View.inflate(context, R.layout.toast_layout, container);
        setView(container);

        iconView = container.findViewById(R.id.image);
        messageView = container.findViewById(R.id.text);

        setIcon(icon);

        setText(message);

        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    public FeedbackToast(Context context, String message) {
        this(context, 0, message);
    }

    public FeedbackToast(Context context) {
        // Builds a toast with no icon (id 0) and a null message.
        this(context, null);
    }

    /**
     * An id of 0 hides the icon instead of loading a resource.
     */
    private void setIcon(int resId) {
        if (iconView != null) {
            if (resId != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(resId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null activity is ignored. Otherwise the dialog-helper call is posted through
     * postOnMainThread rather than run here.
     */
    public static void showFailureToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getDialogHelper().showFailure(message);
                }
            });
        }
    }

    public static void showPlainToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getDialogHelper().showWithIcon(0, message);
                }
            });
        }
    }

    public static void showSuccessToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getDialogHelper().showSuccess(message);
                }
            });
        }
    }

    public void reset() {
        container.setVisibility(View.GONE);
        setIcon(0);
        // The cast selects the CharSequence overload instead of setText(int).
        setText((String) null);
    }

    public void showWithIcon(int icon, String message) {
        setIcon(icon);
        setText(message);
        show();
    }

    public void showFailure(String message) {
        showWithIcon(R.drawable.progress_fail, message);
    }

    public void showSuccess(String message) {
        showWithIcon(R.drawable.progress_check, message);
    }

    @Override
    public void setText(int resId) {
        if (messageView != null) {
            messageView.setText(resId);
        }
    }

    @Override
    public void show() {
        super.show();
        // Visibility is restored after the base show because reset may have set the container to
        // GONE.
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void setText(CharSequence s) {
        if (messageView != null) {
            messageView.setText(s);
        }
    }
}
