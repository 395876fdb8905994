/*
 * Customizes WebView chrome behavior. It substitutes a play icon as the default video poster and
 * forwards console errors to Crashlytics for debug users. It routes window.open targets through
 * handleUrl. JavaScript alert, confirm and prompt run only for pages whose host ends with a fixed
 * domain suffix; all others are cancelled and recorded as a block usage event. handleUrl branches
 * on device type: tablets send mailto links to an email app and other links to the app's URL
 * handler, falling back to the originating WebView. Other devices hand every URL to the system
 * with ACTION_VIEW.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import common.ScreenUtil;
import device.DeviceInfo;
import flipboard.activities.BaseActivity;
import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.AppManager;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

public class AppWebChromeClient extends WebChromeClient {
    private String sourceUrl;
    private FeedItem feedItem;

    public AppWebChromeClient() {
        this(null, null);
    }

    protected AppWebChromeClient(String sourceUrl, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bitmap = super.getDefaultVideoPoster();
        if (bitmap == null) {
            // If a poster isn't set, show our play button instead.
            bitmap = BitmapFactory.decodeResource(AppManager.getInstance().getResources(), R.drawable.icon_play_down);
        }
        return bitmap;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only ERROR-level messages are logged, and only when the current user's id is in the
        // debug users list. The base handler still runs for every message.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // only log errors
            if (ConfigProvider.getInstance().getDebugUsers().contains(AppManager.getInstance().getCurrentUser().userId)) {
                FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
            }
        }

        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Handle JS calling window.open
     */
    @Override
    public boolean onCreateWindow(final WebView fromWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit test describes the last touched element; its extra holds the link URL when one
        // is known.
        WebView.HitTestResult result = fromWebView.getHitTestResult();
        if (result == null) {
            // Returning false tells WebView that no window was created.
            return false;
        } else {
            String destinationUrl = result.getExtra();
            if (destinationUrl == null) {
                // If we don't have the destination URL already, use a temporary WebView to get it.
                WebView tempWebView = new WebView(fromWebView.getContext());
                // The first navigation the temporary WebView attempts is caught here and routed to
                // handleUrl with the original WebView's context. The temporary view is then
                // destroyed and the load is cancelled by returning true.
                tempWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        openUrlFrom(AppWebChromeClient.this, url, fromWebView.getContext(), fromWebView);
                        view.destroy();
                        return true;
                    }
                });

                // The temporary view goes back to WebView as the new window through the message's
                // transport. Sending the message is what lets the pending navigation start.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(tempWebView);
                resultMsg.sendToTarget();
            } else {
                handleUrl(destinationUrl, fromWebView.getContext(), fromWebView);
            }
            return true;
        }
    }

    /**
     * Gives the anonymous WebViewClient a path to the private handleUrl.
     */
    static void openUrlFrom(AppWebChromeClient appWebChromeClient, String url, Context context, WebView fromWebView) {
        appWebChromeClient.handleUrl(url, context, fromWebView);
    }

    private static boolean isTrustedUrl(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            return domain != null && domain.endsWith("newsapp.example");
        }
        return false;
    }

    private static void logBlockedUrl(String url, String displayStyle) {
        if (url != null) {
            url = url.split("\\?")[0];
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, displayStyle);
        event.submit();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (isTrustedUrl(url)) {
            return super.onJsAlert(view, url, message, result);
        } else {
            logBlockedUrl(url, "alert");
            // Cancelling resolves the JavaScript call as dismissed. Returning true tells WebView
            // the client handled it, so no dialog appears.
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isTrustedUrl(url)) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            logBlockedUrl(url, "confirm");
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isTrustedUrl(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            logBlockedUrl(url, "prompt");
            result.cancel();
            return true;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Tells WebView at once that the custom view is hidden, so fullscreen custom views are
        // closed as soon as they are shown.
        callback.onCustomViewHidden();
    }

    private void handleUrl(String url, Context context, WebView fromWebView) {
        if (DeviceInfo.isTablet()) {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                if (ScreenUtil.canResolve(context, intent)) {
                    context.startActivity(intent);
                } else {
                    // The context must be a BaseActivity for this cast.
                    FeedbackToast.showFailureToast((BaseActivity) context, context.getString(R.string.activity_to_resolve_email_intent_not_found));
                }
            } else {
                // try to route this URL through the app's own handler
                boolean handled = FlipboardUrlHandler.handle(context, Uri.parse(url), "articleDetailView", null);
                if (!handled) {
                    // if the app can't handle it, just display it in this already web-enabled view
                    fromWebView.loadUrl(url);
                }
            }
        } else {
            // On non-tablets every URL, mailto included, goes to the system with ACTION_VIEW.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
