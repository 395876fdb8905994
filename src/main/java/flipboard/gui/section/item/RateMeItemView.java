/*
 * Shows a card asking the user to rate the app. The yes and no buttons each save the answer as
 * "rate_state" in two preference stores. Each also logs a usage event that includes how many times
 * the prompt has been shown, and then swaps the card to a follow-up message. Yes opens the store
 * rating page and shows a thank-you after one second. No animates the buttons out and brings in a
 * hint plus an underlined support link that opens the help page. bindItem ignores the item's
 * content and only paints the card brand red.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SettingsPreferencesKt;
import flipboard.toolbox.usage.UsageEvent;

import torrilia.HelpNavigator;

public class RateMeItemView extends FrameLayout implements FeedItemView {
    private FeedItem item;

    /**
     * These views and supportButton are found in onFinishInflate, and the click handlers assume
     * they exist.
     */
    View yesButton;
    View noButton;
    View messageView;
    TextView afterTopText;
    TextView afterBottomText;
    private FLTextView supportButton;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onRateDenied() {
        // The answer is written to both the app preferences and the user settings.
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "no").apply();
        SettingsPreferencesKt.getUserSettings().edit().putString("rate_state", "no").apply();

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate denied");
        // The stored count of how often the prompt was shown, 0 if never recorded, is sent as
        // number_items.
        int rateMeShownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, rateMeShownCount);
        event.submit();

        afterTopText.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
        // Clipping is turned off so the sliding views can draw outside their bounds while they
        // animate.
        setClipChildren(false);
        // The buttons slide down by their own height and fade out, while the message slides up and
        // fades out, all over 400 ms.
        yesButton.animate().translationY(yesButton.getHeight()).alpha(0).setDuration(400).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0).setDuration(400).start();
        messageView.animate().translationY(-messageView.getHeight()).alpha(0).setDuration(400).start();
        afterTopText.setVisibility(View.VISIBLE);
        supportButton.setVisibility(View.VISIBLE);
        // The hint starts one own height below its place and the support link one height above,
        // both fully transparent, then both animate to their place at full opacity.
        afterTopText.setTranslationY(afterTopText.getHeight());
        supportButton.setTranslationY(-supportButton.getHeight());
        afterTopText.setAlpha(0);
        supportButton.setAlpha(0);
        afterTopText.animate().alpha(1).translationY(0).setDuration(400).start();
        supportButton.animate().alpha(1).translationY(0).setDuration(400).start();
        // A single redraw is posted once the 400 ms animations have finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    @Override
    public boolean setTopInset(int inset) {
        // The inset is ignored, and returning false reports that it was not applied.
        return false;
    }

    public void onRateAccepted() {
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "yes").apply();
        SettingsPreferencesKt.getUserSettings().edit().putString("rate_state", "yes").apply();

        ConfigSetting config = ConfigManager.getConfig();
        // Briefing Plus builds open their own rating URL from the config, and other builds open
        // the standard one.
        String appUrl = FlipboardManager.getInstance().isBriefingPlus() ? config.getAppRatingBriefingURL() : config.getAppRatingURL();
        Uri url = Uri.parse(appUrl);
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        int rateMeShownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, rateMeShownCount);
        event.submit();

        Bundle bundle = new Bundle();
        // The same shown count is also sent to analytics as "quantity" under willing_to_rate.
        bundle.putInt("quantity", rateMeShownCount);
        FlipboardManager.getInstance().getAnalytics().logEvent("willing_to_rate", bundle);

        // After one second the follow-up texts replace the prompt. The prompt views are made
        // INVISIBLE, not GONE, so they keep their layout space.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                afterTopText.setText(getResources().getString(R.string.confirm_email_follow_up_completion_alert_title));
                afterBottomText.setText(getResources().getString(R.string.section_swipe_up_for_more_content));

                afterTopText.setVisibility(View.VISIBLE);
                afterBottomText.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    public void openSupportPage() {
        // Opens help with the "layout" source, and the cast needs an Activity context.
        HelpNavigator.openHelp((Activity)getContext(), "layout");
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bindItem(Section section, Section parent, FeedItem item) {
        this.item = item;
        // Only the item reference and the background colour come from binding, and the card text
        // comes from the layout.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        yesButton = findViewById(R.id.rate_me_yes_button);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateAccepted();
            }
        });

        noButton = findViewById(R.id.rate_me_no_button);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDenied();
            }
        });
        // This is the same view later kept as supportButton, and it stays hidden until the user
        // declines.
        findViewById(R.id.rate_me_support_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSupportPage();
            }
        });

        messageView = findViewById(R.id.rate_me_message);
        afterTopText = (TextView) findViewById(R.id.rate_me_after_top);
        afterBottomText = (TextView) findViewById(R.id.rate_me_after_bottom);
        supportButton = (FLTextView) findViewById(R.id.rate_me_support_button);
        // The underline flag is added to the existing paint flags, keeping the others.
        supportButton.setPaintFlags(supportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
