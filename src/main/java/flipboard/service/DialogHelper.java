package flipboard.service;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

import flipboard.core.R;

import dialogs.AlertDialogFragment;
import dialogs.DialogListener;
import dialogs.ProgressDialogFragment;

/**
 * Utility methods for showing and dismissing dialogs.
 */
public class DialogHelper {
    /**
     * Does nothing if no fragment has this tag. The cast assumes any fragment under the tag is a
     * DialogFragment. Unlike the public methods, it neither posts to the main thread nor checks
     * that the activity is resumed.
     */
    static void dismissDialog(FlipboardActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses a dialog at once: normally while the activity is resumed, else (its state may be
     * saved) allowing state loss if the dialog is still shown, so none stays when the user returns.
     */
    public static void dismiss(FlipboardActivity activity, DialogFragment dialog) {
        if (activity.isResumed()) {
            dialog.dismiss();
        } else if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Dismiss a dialog on the main thread if the activity is resumed
     *
     * @param activity the activity on which to dismiss the dialog
     * @param tag      the identifier of the dialog
     */
    public static void dismissDialogSafely(final FlipboardActivity activity, final String tag) {
        if (activity == null) {
            return;
        }
        // The resumed check is repeated inside the runnable because the activity can pause between
        // posting and running.
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isResumed()) {
                    return;
                }
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Is a dialog of the specified type showing?
     *
     * @param activity the activity to check
     * @param tag      the dialog identifier
     * @return whether a dialog of the specified type is showing
     */
    private static boolean isDialogShowing(FlipboardActivity activity, String tag) {
        // A null or non-resumed activity counts as not showing, even if the fragment is still
        // attached.
        return activity != null && activity.isResumed() && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * Show the authenticating dialog on the main thread unless one is already showing
     *
     * @param activity the activity on which to show the dialog
     */
    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        // The showing check runs before posting, so two calls made before either runnable runs can
        // both pass it.
        if (activity == null || isDialogShowing(activity, "authenticating")) {
            return;
        }
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isResumed()) {
                    return;
                }
                AlertDialogFragment progressDialog = new ProgressDialogFragment();
                progressDialog.setMessage(R.string.authenticating);
                progressDialog.show(activity.getSupportFragmentManager(), "authenticating");
            }
        });
    }

    /**
     * Show an error dialog with specified title, message, and whether to finish this activity upon acknowledging the error.
     *
     * @param activity       the activity on which to show the dialog
     * @param title          the text of the dialog title
     * @param message        the dialog message
     * @param finishActivity whether to finish the activity upon acknowledgement
     */
    public static void showErrorDialog(final FlipboardActivity activity, final String title, final String message, final boolean finishActivity) {
        if (activity == null) {
            return;
        }
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isResumed()) {
                    return;
                }
                // Removes any earlier error dialog so at most one is shown under the "error" tag.
                DialogHelper.dismissDialog(activity, "error");
                AlertDialogFragment errorDialog = new AlertDialogFragment();
                errorDialog.setTitle(title);
                errorDialog.setMessage(message);
                errorDialog.setPositiveButton(R.string.ok_button);
                errorDialog.setListener(new DialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        super.onPositive(dialog);
                        if (finishActivity) {
                            // Uses the dialog's own host activity, which is null once the dialog
                            // is detached, so finish is skipped then.
                            Activity hostActivity = dialog.getActivity();
                            if (hostActivity != null) {
                                hostActivity.finish();
                            }
                        }
                    }
                });
                errorDialog.show(activity.getSupportFragmentManager(), "error");
            }
        });
    }

    /**
     * Show a progress dialog
     *
     * @param activity the activity on which to show the dialog
     */
    public static void showLoadingDialog(final FlipboardActivity activity) {
        if (activity == null || isDialogShowing(activity, "loading")) {
            return;
        }
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogFragment loadingDialog = new ProgressDialogFragment();
                if (!activity.isResumed()) {
                    return;
                }
                // Cannot be dismissed by the user; it goes away only through a dismiss by the
                // "loading" tag.
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage(R.string.loading);
                loadingDialog.show(activity.getSupportFragmentManager(), "loading");
            }
        });
    }
}
