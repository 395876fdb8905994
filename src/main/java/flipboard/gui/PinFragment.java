/*
 * Shows a PIN entry screen; both the button and the Enter key call submitPin. If FlipboardManager
 * accepts the PIN, it is saved under "last_used", a success toast is shown, and the host activity
 * is finished and replaced by homeActivityClass in a new task. Otherwise a failure toast is shown.
 * If the fragment is destroyed without an accepted PIN, and not because of a configuration change,
 * the manager is told the PIN screen was dismissed.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.core.R;
import flipboard.service.FlipboardManager;
import util.ScreenUtil;

/**
 * A screen that prompts for a PIN and only allows use of the app if the pin is valid.
 */
public class PinFragment extends LifecycleFragment {
    /**
     * Public and mutable; it is read only when a PIN is accepted, so it can be changed any time
     * before that.
     */
    public static Class<? extends Activity> homeActivityClass = LaunchActivity.class;

    private boolean pinAccepted;
    private FLEditText pinInput;

    public static Fragment newInstance() {
        return new PinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pin_screen, container, false);
        pinInput = v.findViewById(R.id.pin_input);
        v.findViewById(R.id.pin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });
        pinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press does not submit twice.
                // Returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitPin();
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    public void submitPin() {
        String pin = String.valueOf(pinInput.getText());
        FlipboardActivity activity = getHostActivity();
        // A null host activity also takes the else branch, where showFailureToast ignores the
        // null.
        if (activity != null && FlipboardManager.getInstance().isPinValid(pin)) {
            FlipboardManager.getInstance().getPreferences().edit().putString("last_used", pin).apply();
            FeedbackToast.showSuccessToast(activity, "Nicely done");
            // Set before the activity is finished so that onDestroy sees the PIN as accepted.
            pinAccepted = true;
            activity.finish();
            activity.startActivity(new Intent(activity, homeActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ScreenUtil.hideKeyboard(activity);
        } else {
            FeedbackToast.showFailureToast(activity, "That's not valid");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(20);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A configuration change recreates the fragment, so it does not count as dismissing the
        // PIN screen.
        if (!pinAccepted && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            FlipboardManager.getInstance().onPinScreenDismissed();
        }
    }
}
