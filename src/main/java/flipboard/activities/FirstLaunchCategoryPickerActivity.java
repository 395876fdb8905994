/*
 * Runs the first-launch onboarding screen: a horizontal flip pager shows a cover page (index 0)
 * followed by category pages. On those pages the user toggles sections in the manager's shared
 * selected-sections collection, then continues to the main screen or to the login screen. Page
 * changes, pause and resume submit enter/exit usage events, and the flowCompleted and
 * signUpStarted flags decide whether an exit is reported and whether it counts as a success. A
 * reminder is cancelled on every resume and scheduled again on destroy while first launch is still
 * pending. When asked to, the screen also resolves a referral redirect URL and opens it instead of
 * onboarding if the answer comes back within 2 seconds.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import onboarding.FirstLaunchService;
import onboarding.LoginResult;

import categories.CategoryAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rxutil.LoggingSingleObserver;

import torrilia.MainNavigator;
import torrilia.TorriLiaHelper;
import torrilia.UrlOpener;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {

    /**
     * Built in onCreate and holds the Next-enabled state, which toggleSection recomputes after
     * every selection change.
     */
    private CategoryAdapter categoryAdapter;

    private String partnerId;
    private String navFrom;
    private long startTime = 0;
    /**
     * The Next button is enabled when the selected count is at least this value: with 0 sections
     * selected it is disabled, with 1 or more it is enabled.
     */
    private static int minSelections = 1;
    private FlipView pager;
    private int pendingCount = 0;
    /**
     * onResume resets this to false, and onDestroy schedules the reminder only while it is false.
     */
    private boolean reminderSuppressed;

    // true once the flow has been completed or a login succeeded
    private boolean flowCompleted;

    // set when the user clicks sign up
    private static boolean signUpStarted;

    /**
     * cover is page index 0 and category_selector is every other index (see computePageType); the
     * constants themselves are stored as the type value of usage events.
     */
    public enum PageType {
        cover, category_selector
    }

    /**
     * The page named by the last enter event; the pager state listener compares it with the
     * current page so that an exit/enter pair is logged only when the page type changes.
     */
    private PageType lastPageType;

    @Override
    public String getScreenName() {
        return "firstlaunch";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before reading the config or building any views, so none of the later setup runs
        // for users who should not see this screen.
        if (!(FlipboardManager.getInstance().shouldShowFirstLaunch())) {
            finish();
            return;
        }
        ConfigFirstLaunch firstLaunchConfig = FirstLaunchService.INSTANCE.getConfig();
        // Without a config there are no sections or pages to build, so the activity closes
        // instead.
        if (firstLaunchConfig == null) {
            FlipLog.main.warning("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }
        touchEnabled = false;
        if (!flipboardManager.isLoggedIn()) {
            flipboardManager.resetUser();
            flipboardManager.setShowOnboarding(false);
        }
        // Preselected sections are added before the adapter is built, so the Next-enabled check at
        // the end of onCreate already counts them.
        for (FirstRunSection section : firstLaunchConfig.SectionsToChooseFrom) {
            if (section.preselected) {
                FlipboardManager.getInstance().getSelectedSections().add(section);
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");
        // Lengthens the stored redirect URL on the io scheduler and delivers the result on the
        // main thread; startedAt is captured before the request so the callback can measure how
        // long it took.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startedAt = SystemClock.elapsedRealtime();
            FirstLaunchService.INSTANCE.getApi().lengthenUrl(prefs.getString("key_playstore_flipit_redirect", "")).compose(getLifecycleBinder().<LengthenURLResponse>bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new LoggingSingleObserver<LengthenURLResponse>() {
                        @Override
                        public void onNext(LengthenURLResponse resultAndSoon) {
                            // Elapsed time decides the outcome: a reply after 1500 ms opens the
                            // resolved URL and finishes this screen, while a reply after 2500 ms
                            // is only logged and the user stays in onboarding.
                            if ((SystemClock.elapsedRealtime() - startedAt) > 2000) {
                                FlipLog.main.info("FirstLaunchCategoryPickerActivity handle timeout");
                            } else {
                                FlipLog.main.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                                UrlOpener.openUrl(FirstLaunchCategoryPickerActivity.this, null, resultAndSoon.getResult(), "firstlaunch");
                                finish();
                            }
                        }

                        // On error nothing happens, so the user simply stays on the picker.
                        @Override
                        public void onError(Throwable result) {
                            // ignored
                        }
                    }
            );
        }

        // The pager gets plain header_grey header and footer views around the adapter pages.
        pager = new FlipView(this);
        pager.setOrientation(FlipView.Orientation.HORIZONTAL);

        View placeholder = new View(this);
        placeholder.setBackgroundColor(ContextCompat.getColor(this, R.color.header_grey));
        pager.addHeaderView(placeholder, null);
        View footer = new View(this);
        footer.setBackgroundColor(ContextCompat.getColor(this, R.color.header_grey));
        pager.addFooterView(footer, null);

        setFlipView(pager);
        // On IDLE only, a change of page type submits an exit event for the old page (success 0
        // when leaving the selector, 1 when leaving the cover) and an enter event for the new one.
        // Entering the cover also bumps the app_view_count preference, for example from 4 to 5,
        // and attaches 5. lastPageType is then updated, so further idle states on the same page
        // type log nothing.
        pager.setOnStateChangedListener(new Function1<FlipView.ScrollState, Unit>() {

            @Override
            public Unit invoke(FlipView.ScrollState scrollState) {
                if (scrollState == FlipView.ScrollState.IDLE) {
                    PageType type = computePageType();
                    if (getLastPageType() != type) {

                        UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                        exitEvent.set(UsageEvent.CommonEventData.type, getLastPageType());
                        if (getLastPageType() == PageType.category_selector) {
                            exitEvent.set(UsageEvent.CommonEventData.success, 0);

                        } else if (getLastPageType() == PageType.cover) {
                            exitEvent.set(UsageEvent.CommonEventData.success, 1);
                        }

                        UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        enterEvent.set(UsageEvent.CommonEventData.type, type);

                        if (PageType.cover == computePageType()) {
                            int viewcount = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0);
                            viewcount++;
                            FlipboardManager.getInstance().getPreferences().edit().putInt("app_view_count", viewcount).apply();
                            enterEvent.set(UsageEvent.CommonEventData.view_count, viewcount);
                        }

                        if (!FlipboardManager.getInstance().isLoggedIn()) {
                            exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);

                        } else {
                            exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                        }

                        exitEvent.submit();
                        enterEvent.submit();

                        setLastPageType(type);
                    }
                }
                return Unit.INSTANCE;
            }
        });


        View.OnClickListener onClickTile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTileClicked(v);
            }
        };

        View.OnClickListener onClickContinue = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueSetup();
            }
        };
        // The extra is removed from this intent once reported, so a later read of the same intent
        // does not report the reminder open a second time.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onOpenedFromReminder();
            intent.removeExtra("extra_from_reminder_notification");
        }
        View.OnClickListener onClickSkip = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        };

        View.OnClickListener onClickSignUp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        };


        // The four listeners route the adapter's sign-up, continue, tile and skip clicks to
        // onSignUpClicked, continueSetup, onTileClicked and onSkipClicked.
        categoryAdapter = new CategoryAdapter(this, firstLaunchConfig, onClickSignUp, onClickContinue, onClickTile, onClickSkip);
        pager.setAdapter(categoryAdapter);

        // Saved state wins over the launch extra. The saved key is read without a default, so it
        // falls back to 0 (the cover). The extra defaults to -1, which leaves the pager on its
        // initial page.
        int currentPage = -1;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("flip_position");
        } else {
            currentPage = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if (currentPage >= 0) {
            pager.setCurrentPage(currentPage, false);
        }

        categoryAdapter.setNextEnabled(FlipboardManager.getInstance().getSelectedSections().size() >= minSelections);
        setContentView(pager);
        // Seeded after the start page is restored, so the first idle state on that page does not
        // log a false transition.
        lastPageType = computePageType();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reminder is scheduled only if onboarding is still pending when the activity is
        // destroyed, which pairs with the cancel in onResume.
        if (!reminderSuppressed && FlipboardManager.getInstance().shouldShowFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isNewUser = !FlipboardManager.getInstance().isLoggedIn();

        // Only users who are not logged in and have not completed the flow get an exit event.
        // Success is 1 only if sign-up was clicked since the last resume, for example when the
        // login screen launched by onSignUpClicked covers this one.
        if (!flowCompleted && isNewUser) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
            usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);

            usageEvent.set(UsageEvent.CommonEventData.type, computePageType());

            if (signUpStarted == false) {
                usageEvent.set(UsageEvent.CommonEventData.success, 0);
            } else {
                usageEvent.set(UsageEvent.CommonEventData.success, 1);
            }
            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            usageEvent.submit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TorriLiaHelper.onActivityResumed(this);
        // The reminder is cancelled and the flags are reset on every return, so each visit starts
        // with no pending reminder and sign-up not started.
        FirstLaunchReminderReceiver.cancelReminder(this);
        reminderSuppressed = false;

        signUpStarted = false;

        PageType pageType;
        boolean isNewUser = !FlipboardManager.getInstance().isLoggedIn();

        if (!flowCompleted) {

            pageType = computePageType();

            // An enter event is logged for any user on a category page, but on the cover only for
            // users who are not logged in; it is skipped entirely once the flow is completed.
            if ((isNewUser && PageType.cover == pageType) || PageType.category_selector == pageType) {

                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.set(UsageEvent.CommonEventData.partner_id, partnerId);

                event.set(UsageEvent.CommonEventData.type, pageType);
                if (isNewUser && PageType.cover == pageType) {
                    int viewcount = prefs.getInt("app_view_count", 0);
                    viewcount++;
                    prefs.edit().putInt("app_view_count", viewcount).apply();

                    event.set(UsageEvent.CommonEventData.view_count, viewcount);
                }
                if (isNewUser) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                event.submit();
            }

        }

    }

    private PageType getLastPageType() {
        return lastPageType;
    }

    private void setLastPageType(PageType pageType) {
        lastPageType = pageType;
    }

    /**
     * Index 0 maps to cover, and any other index, for example 3, maps to category_selector.
     */
    public final PageType computePageType() {
        return pager.getCurrentPageIndex() == 0 ? PageType.cover : PageType.category_selector;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "flip_position" in onCreate to restore the page after re-creation.
        outState.putInt("flip_position", pager.getCurrentPageIndex());
    }

    public void continueSetup() {
        // logExitEvent also sets flowCompleted, so the onPause that follows the navigation does
        // not log a second, unsuccessful exit.
        logExitEvent(FlipboardManager.getInstance().isLoggedIn());

        // logged-in users skip the login screen
        if (FlipboardManager.getInstance().isLoggedIn()) {
            MainNavigator.openMain(this);
        } else {
            AccountLoginActivity.launchForResult(this, "firstlaunch", null, false, true, false, false, false, 1337, loginCallback);
        }
    }

    public void onSignUpClicked() {
        // Set before the login screen opens, so the onPause it triggers reports success 1. The
        // launch differs from continueSetup's only in the fourth argument.
        signUpStarted = true;

        // clear any previous login listener
        FlipboardManager.getInstance().setLoginListener(null);
        AccountLoginActivity.launchForResult(this, "firstlaunch", null, true, true, false, false, false, 1337, loginCallback);
    }

    public void onSkipClicked() {
    }

    /**
     * On success flowCompleted is set. A new account opens the main screen once setup has run. An
     * existing account finishes login, turns off onboarding, drops the stored referral redirect
     * and restarts LaunchActivity in a new, cleared task. On failure flowCompleted is cleared, so
     * pause and resume log onboarding events again.
     */
    private Function1<LoginResult, Unit> loginCallback = new Function1<LoginResult, Unit>() {
        @Override
        public Unit invoke(LoginResult authorization) {
            if (authorization.isSuccess()) {
                setFlowCompleted(FirstLaunchCategoryPickerActivity.this, true);
                if (!authorization.isExistingUser()) {
                    FlipboardManager.getInstance().runAfterSetup(new Runnable() {
                        @Override
                        public void run() {
                            MainNavigator.openMain(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    FlipboardManager.getInstance().onLoginComplete();
                    FlipboardManager.getInstance().setShowOnboarding(false);
                    FlipboardManager.getInstance().getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent intent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("from_first_launch", true);
                    startActivity(intent);
                }
            } else {
                setFlowCompleted(FirstLaunchCategoryPickerActivity.this, false);
            }
            return Unit.INSTANCE;
        }
    };

    public void onTileClicked(View tile) {
        // The tile's tag must be a FirstRunSection, or the cast throws ClassCastException.
        FirstRunSection section = (FirstRunSection) tile.getTag();
        boolean selected = toggleSection(section);
        SelectCategoriesGrid.show(this, tile, (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title), section, selected);
    }

    private boolean toggleSection(FirstRunSection section) {
        boolean wasAdded = false;
        // remove returning true means the section was selected and is now deselected; otherwise it
        // is added. For example, removing the only selected section leaves 0, which is below 1, so
        // Next is disabled and the method returns false.
        if (!FlipboardManager.getInstance().getSelectedSections().remove(section)) {
            wasAdded = true;
            FlipboardManager.getInstance().getSelectedSections().add(section);
        }
        categoryAdapter.setNextEnabled(FlipboardManager.getInstance().getSelectedSections().size() >= minSelections);
        return wasAdded;
    }

    /**
     * Always reports the category_selector page with success 1 and marks the flow completed, which
     * stops onPause and onResume from logging further onboarding events.
     */
    private void logExitEvent(boolean existingUser) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);

        event.set(UsageEvent.CommonEventData.type, PageType.category_selector);

        if (existingUser) {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
        } else {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        }
        event.set(UsageEvent.CommonEventData.success, 1);
        event.submit();
        flowCompleted = true;
    }

    /**
     * Static setter used by loginCallback to set or clear flowCompleted on the given activity.
     */
    static void setFlowCompleted(FirstLaunchCategoryPickerActivity activity, boolean b) {
        activity.flowCompleted = b;
    }
}
