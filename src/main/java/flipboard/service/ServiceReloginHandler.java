/*
 * Abstract API-client callback that can reopen the service login screen. launchServiceLogin posts
 * to the main thread, where it starts the login activity with the service name and a relogin
 * origin extra, but only if the subclass's activity exists and is resumed.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceReloginHandler implements FlapApiClient.Callback<Map<String, Object>> {
    protected abstract FlipboardActivity getActivity();

    public void launchServiceLogin(final String service, final String message) {
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The activity is fetched inside the posted Runnable, so the checks see its state
                // when the main thread runs rather than when the call was made.
                FlipboardActivity activity = ServiceReloginHandler.this.getActivity();
                if (activity != null) {
                    if (activity.isResumed()) {
                        Intent intent = new Intent(activity, ServiceLoginActivity.class);
                        intent.putExtra("service", service);
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }
}
