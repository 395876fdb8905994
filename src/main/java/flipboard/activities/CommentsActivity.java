/*
 * Shows the comment thread for one feed item and lets the user post a comment or reply to it.
 * createIntent stores the item in ItemCache and passes only ids. onCreate reads them back,
 * resolves the item, picks the service config, inflates a phone or tablet (bottom sheet) layout,
 * binds CommentsView and wires the input listeners. sendComment either starts a login or posts
 * through the flap service, then reloads the list or handles error codes. Draft text survives
 * recreation through CommentsView's static comment cache: it is written in onSaveInstanceState and
 * restored in onResume. config, primaryItem and commentState are set only in onCreate's item
 * branch, and sendComment and resetInput read them.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import comments.CommentAction;
import comments.CommentState;

import flipboard.core.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.MentionLink;
import flipboard.model.ItemFromServer;
import flipboard.service.Account;
import flipboard.service.AdLogger;
import flipboard.service.ConfigManager;
import flipboard.service.DialogHelper;
import flipboard.service.ItemCache;
import flipboard.service.FeedItemResolver;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.service.ServiceDialogs;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding4.widget.RxTextView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import onboarding.LoginResult;

import membership.MembershipPrompts;

import rxutil.LoggingSingleObserver;

import usage.ItemTracker;

import util.CollectionUtil;
import util.ScreenUtil;

import torrilia.LoginSupport;
import torrilia.ShareTextProvider;
import torrilia.TorriLiaManager;

public final class CommentsActivity extends FlipboardActivity {
    /**
     * Read once from the global config when the activity is constructed. When true, the input is
     * disabled, the input container and FAB are hidden, and show_keyboard is ignored.
     */
    private final boolean commentsDisabled;
    CommentsView commentsView;
    FLMentionEditText commentInput;
    /**
     * Service whose account sendComment looks up. Chosen in onCreate from the item;
     * SocialActions.requestLogin may replace it after a successful login. Stays null if onCreate
     * finishes early.
     */
    ConfigService config;
    Section section;
    FeedItem item;
    /**
     * item.getPrimaryItem(); it supplies the reply permission, the service for mentions, the
     * default share text and the fallback reply target.
     */
    FeedItem primaryItem;
    int containerMargin;
    View inputContainer;
    FloatingActionButton commentFab;

    public CommentsActivity() {
        commentsDisabled = ConfigManager.getConfig().getDisableCommenting();
    }

    /**
     * The FeedItem itself is not put in the intent. It is stored in ItemCache, and onCreate
     * fetches it again with the same "sid" and "item_id_string" extras, so the two sides must
     * agree on these keys.
     */
    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String fromPage, boolean showKeyboard) {
        ItemCache.INSTANCE.cacheItem(section, feedItem);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getSectionId());
        intent.putExtra("item_id_string", feedItem.getIdString());
        intent.putExtra("flipboard_nav_from", fromPage);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    /**
     * Built in onCreate around commentInput and shared with the mention setup and CommentsView. It
     * tracks the reply target, the comment being replied to and the current CommentAction, which
     * sendComment reads.
     */
    private CommentState commentState;

    @Override
    public String getNavFrom() {
        return "social_card";
    }

    @Override
    public void finish() {
        super.finish();
        // On tablets the exit transition is replaced by no animation.
        if (FlipboardManager.getInstance().isTablet()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26+ the window resizes for the keyboard and starts with it hidden; it is shown
        // only if the show_keyboard branch below switches the state to visible.
        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        setUsesFullscreenLayout(false);
        setContentView(R.layout.comments_screen);
        ViewStub commentsStub = (ViewStub) findViewById(R.id.comments_content_stub);
        boolean isTablet = FlipboardManager.getInstance().isTablet();
        // Tablets inflate comments_content, which holds the bottom sheet, and phones inflate
        // commentary_view directly. This choice decides later whether commentsView is inflated
        // separately or found by id.
        commentsStub.setLayoutResource(isTablet ? R.layout.comments_content : R.layout.commentary_view);
        commentsStub.inflate();

        boolean isTV = FlipboardManager.getInstance().isTV();
        // On TV a touch outside the window does not close the activity.
        if (isTV) {
            setFinishOnTouchOutside(false);
        }

        inputContainer = findViewById(R.id.comments_input_container);
        commentInput = findViewById(R.id.comments_input);
        commentInput.setEnabled(!commentsDisabled);

        commentFab = findViewById(R.id.comments_input_fab);
        // The FAB sends without skipping the server's content warning (ignoreWarning false).
        commentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(false);
            }
        });

        Resources res = getResources();
        containerMargin = res.getDimensionPixelSize(R.dimen.container_margin);

        setupToolbar(getFLToolbar());

        final Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            // A section the user does not have yet is created for the "flipboard" service and
            // registered, so later lookups by this id find it.
            section = flipboardManager.getUser().getSectionById(sid, null, null, "flipboard", null, false);
        }
        // createIntent does not set "from_user". When a caller supplies it, the hint becomes a
        // reply prompt naming that user, and the name is passed on to bind and reload.
        final String username = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(username)) {
            commentInput.setHint(String.format(getString(R.string.reply_to_user_button_title), username));
        }
        // The IME Done action sends like the FAB. Other actions return false so the editor keeps
        // its default handling.
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    sendComment(false);
                }
                return handled;
            }
        });

        String itemId = intent.getStringExtra("item_id_string");
        // The lookup needs both the section and the item id. If either is missing, or the cache or
        // resolver yields null, item stays null and the else branch below finishes the activity.
        if (itemId != null && section != null) {
            item = ItemCache.INSTANCE.get(sid, itemId);
            item = FeedItemResolver.resolve(item);
        }

        if (item != null && section != null) {
            primaryItem = item.getPrimaryItem();

            // Items with no social context that are not Google Reader items use the "flipboard"
            // service; all others use the primary item's own service. This config later decides
            // which account must exist before posting.
            if (!item.hasSocialContext() && !item.isGoogleReaderItem()) {
                config = FlipboardManager.getInstance().getServiceById("flipboard");
            } else {
                config = FlipboardManager.getInstance().getServiceById(primaryItem.getService());
            }

            // The input is shown only when the primary item accepts replies and commenting is
            // enabled. resetInput depends on config, which is assigned just above.
            if (primaryItem.getCanReply() && !commentsDisabled) {
                inputContainer.setVisibility(View.VISIBLE);
                resetInput();
            } else {
                inputContainer.setVisibility(View.GONE);
                commentFab.setVisibility(View.GONE);
            }


            // Passed to CommentsView.bind to decide whether an item preview is shown.
            final boolean showPreview = intent.getBooleanExtra("show_preview", false);

            BottomSheetLayout sheet = null;

            if (isTablet) {
                sheet = findViewById(R.id.comments_bottomsheet);
            }

            // On tablets the view is inflated detached (attachToRoot false), using the sheet only
            // for layout params, and is later handed to the sheet. On phones it already sits in
            // the inflated layout.
            commentsView = (CommentsView)
                    (isTablet
                            ? getLayoutInflater().inflate(R.layout.commentary_view, sheet, false)
                            : findViewById(R.id.comments_view_global));
            // The state must exist before setupMentions and bind, because both receive this same
            // instance.
            commentState = new CommentState(commentInput);
            commentInput.setupMentions(CommentsActivity.this, primaryItem.getService(), commentState);
            commentsView.bind(section, item, username, commentState, showPreview);
            final BottomSheetLayout finalSheet = sheet;
            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialActions.openItem(item, CommentsActivity.this, "social_card");
                }
            });

            if (sheet != null) {
                // The sheet peeks at two thirds of the screen height, for example 1200 px on an
                // 1800 px tall screen.
                final int peekHeight = ScreenUtil.INSTANCE.getScreenHeight() * 2 / 3;
                sheet.setPeekSheetTranslation(peekHeight);
                sheet.setShouldDimContentView(true);

                // The FAB starts fully transparent and is faded in by the sheet transformer as the
                // sheet opens.
                commentFab.setAlpha(0f);
                // The sheet is shown from a posted Runnable, so it runs on a later pass of the
                // main message queue, after onCreate has returned.
                sheet.post(new Runnable() {
                    @Override
                    public void run() {
                        finalSheet.showWithSheetView(commentsView, new BottomSheetLayout.ViewTransformer() {

                            @Override
                            public void transformView(float top, float peek, float peekSheetTranslation, BottomSheetLayout parent, View sheet) {
                                if (inputContainer.getVisibility() == View.GONE) {
                                    return;
                                }
                                // fraction is the sheet top divided by the peek translation,
                                // clamped to 0..1. Example: input height 120, top 600, peek 1200
                                // gives fraction 0.5, translationY 60 and FAB alpha 0.5. At top
                                // 1200 or more the input sits fully in place and the FAB is
                                // opaque.
                                float fraction = CollectionUtil.clamp(top / peekSheetTranslation, 0f, 1f);
                                inputContainer.setTranslationY(inputContainer.getHeight() - inputContainer.getHeight() * fraction);
                                commentFab.setAlpha(fraction);
                            }
                        });
                    }
                });
                sheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                    @Override
                    public void onSheetStateChanged(BottomSheetLayout.State state) {
                        // Dismissing the sheet closes the activity. The listener removes itself so
                        // finish runs only once.
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            CommentsActivity.this.finish();
                            finalSheet.removeOnSheetStateChangeListener(this);
                        }
                    }
                });
            }

            String fromPage = getIntent().getStringExtra("flipboard_nav_from");
            // Logs one social_card_view event per onCreate that found an item, tagged with the
            // nav_from extra from createIntent.
            UsageEvent event = ItemTracker.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null);
            event.set(UsageEvent.CommonEventData.nav_from, fromPage);
            event.submit(true);

            commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the input gains focus, a private profile gets the make-public prompt,
                    // and a non-member of a group section gets the join prompt. In both cases
                    // focus is dropped and the keyboard hidden, so typing waits until the prompt
                    // is resolved.
                    if (hasFocus) {
                        User user = FlipboardManager.getInstance().getUser();
                        Account account = user.getAccount("flipboard");
                        if (account != null) {
                            account.getEmail();
                        }

                        if (user.getPrivateProfile()) {
                            ServiceDialogs.INSTANCE.showMakeProfilePublicPrompt(CommentsActivity.this, "comment");
                            commentInput.clearFocus();
                            ScreenUtil.INSTANCE.hideKeyboard(CommentsActivity.this);
                        } else if (section.isGroup() && !section.getMeta().isMember()) {
                            MembershipPrompts.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                            commentInput.clearFocus();
                            ScreenUtil.INSTANCE.hideKeyboard(CommentsActivity.this);
                        }
                    }
                }
            });

            final AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // RxTextView.textChanges emits the current text on subscribe and on every edit.
            // Mapping to "is empty" and applying distinctUntilChanged means the FAB animates only
            // on empty/non-empty transitions, and the subscription ends with the activity
            // lifecycle.
            RxTextView.textChanges(commentInput)
                    .map(new Function<CharSequence, Boolean>() {
                        @Override
                        public Boolean apply(CharSequence charSequence) {
                            return TextUtils.isEmpty(charSequence);
                        }
                    }).distinctUntilChanged()
                    .compose(getLifecycleBinder().<Boolean>bindToLifecycle())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isEmpty) {
                            // Empty text shrinks the FAB to zero over 100 ms, then hides it and
                            // restores its scale to 1 so the view is not left collapsed.
                            if (isEmpty) {
                                ViewCompat.animate(commentFab)
                                        .scaleX(0f)
                                        .scaleY(0f)
                                        .setDuration(100)
                                        .setInterpolator(interpolator)
                                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                            @Override
                                            public final void onAnimationEnd(View view) {
                                                commentFab.setVisibility(View.INVISIBLE);
                                                commentFab.setScaleX(1f);
                                                commentFab.setScaleY(1f);
                                            }
                                        })
                                        .start();
                            } else {
                                // Scale and visibility are set after cancelling, so whatever the
                                // cancelled hide animation left is overwritten. setListener(null)
                                // keeps the hide listener from running when this show animation
                                // ends.
                                ViewCompat.animate(commentFab).cancel();
                                commentFab.setScaleX(0f);
                                commentFab.setScaleY(0f);
                                commentFab.setVisibility(View.VISIBLE);
                                ViewCompat.animate(commentFab)
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setDuration(100)
                                        .setInterpolator(interpolator)
                                        .setListener(null)
                                        .start();
                            }
                        }
                    });

            // Focusing the input here also runs the focus listener above, so privacy and
            // membership prompts can still take the focus away.
            boolean showKeyboard = getIntent().getBooleanExtra("show_keyboard", false) && !commentsDisabled;
            if (showKeyboard) {
                commentInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } else {
            // Nothing to show without an item and its section
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores a saved draft and reply target only when the cached entry belongs to the same
        // item. Drafts for other items are ignored.
        CommentsView.CommentCache commentCache = CommentsView.getCommentCache();

        if (commentCache != null && commentCache.getItem().equals(item)) {
            commentInput.setText(commentCache.getText());

            commentState.setReplyItem(commentCache.getReplyItem());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The stripped text and reply target are stored in the static cache under the current
        // item. Blank text, such as only spaces, clears the cache instead, so onResume never
        // restores an empty draft.
        String inputText = commentInput.getStrippedText();
        CommentsView.getCommentCache();
        if (!kotlin.text.StringsKt.isBlank(inputText)) {
            CommentsView.setCommentCache(
                    new CommentsView.CommentCache(item, inputText, commentState.getReplyItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    /**
     * ignoreWarning is forwarded to postReply. Only the post-anyway paths pass true. config must
     * already be set by onCreate.
     */
    public void sendComment(boolean ignoreWarning) {
        Account account = flipboardManager.getUser().getAccount(config.id);

        if (account == null) {
            // For the "flipboard" service with login support, AccountLoginActivity is launched and
            // a successful login retries the send. For other services only config is updated after
            // login, and the user must send again.
            if ("flipboard".equals(config.id) && LoginSupport.canLogin()) {
                AccountLoginActivity.launchForResult(this, "social_card_view", null, false, false, false, true, false, 2421, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        if (loginResult.isSuccess()) {
                            sendComment(false);
                        }
                        return Unit.INSTANCE;
                    }
                });
            } else {
                SocialActions.requestLogin(this, config, new SocialActions.LoginObserver() {
                    @Override
                    public void onLogin(boolean success, ConfigService newService) {
                        if (success) {
                            config = newService;
                        }
                    }
                });
            }
        } else {
            // Mentions and text are captured before resetInput, which runs right after subscribing
            // and before any response. The callbacks use these copies to log and to restore the
            // text.
            final List<MentionLink> mentions = commentInput.getMentions();
            final String inputText = commentInput.getStrippedText();
            // The reply goes to the item chosen in commentState, or to the primary item when none
            // is chosen.
            ItemFromServer itemFromServer = commentState.getReplyItem();
            if (itemFromServer == null) {
                itemFromServer = primaryItem;
            }
            Commentary comment = commentState.getReplyComment();
            String replyToCommentId = null;
            // Replies to a comment are posted under its parent when it has one. Example: replying
            // to comment B whose parentCommentId is A posts with id A. Replying to top-level
            // comment A also uses A.
            if (commentState.getAction() == CommentAction.REPLY_TO_COMMENT && comment != null) {
                replyToCommentId = comment.parentCommentId;
                if (replyToCommentId == null) {
                    replyToCommentId = comment.id;
                }
            }

            // The request runs on the io scheduler and its result is delivered on the main thread,
            // because every callback touches views or starts activities.
            FlipboardManager.getInstance().getFlapClient().getFlapService().postReply(itemFromServer.getSocialActivityId(), String.valueOf(inputText), mentions, replyToCommentId, ignoreWarning)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoggingSingleObserver<FlapObjectResult<Map<String, Object>>>() {
                        @Override
                        public void onError(Throwable e) {
                            String errorMessage, errorTitle;
                            // The title is the same either way. The message is the generic one
                            // when refreshing is on, otherwise the offline one.
                            if (FlipboardManager.getInstance().getRefreshPolicy().isRefreshOn()) {
                                errorMessage = getString(R.string.reply_to_error_generic);
                                errorTitle = getString(R.string.social_action_reply_to_error_title);
                            } else {
                                errorMessage = getString(R.string.reply_to_error_offline);
                                errorTitle = getString(R.string.social_action_reply_to_error_title);
                            }
                            DialogHelper.showErrorDialog(CommentsActivity.this, errorTitle, errorMessage, false);
                        }

                        @Override
                        public void onNext(FlapObjectResult<Map<String, Object>> value) {
                            if (value.getSuccess()) {
                                // On success a comment event is logged with the mention count as
                                // tap_count and, for section items, the section's remote id as
                                // method. Then ad tracking fires if present and the thread
                                // reloads.
                                UsageEvent event = ItemTracker.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService());
                                if (item.isSection() && item.getSection() != null) {
                                    event.set(UsageEvent.CommonEventData.method, item.getSection().getRemoteid());
                                }
                                event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                                event.submit(true);
                                AdMetricValues metricValues = item.getAdMetricValues();
                                if (metricValues != null) {
                                    AdLogger.logTrackingEvent(metricValues.getComment(), item.getFlintAd(), true, false);
                                }

                                commentsView.reload(true, getIntent().getStringExtra("from_user"));
                            } else {
                                // A failure carrying a result map is handled only when its
                                // "action" is "relogin", which opens ServiceLoginActivity for the
                                // current service. Failures without a map are handled by error
                                // code.
                                if (value.getResult() != null) {
                                    //noinspection unchecked
                                    if ("relogin".equals(value.getResult().get("action"))) {
                                        Intent serviceLoginIntent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                        serviceLoginIntent.putExtra("service", config.id);
                                        serviceLoginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                        startActivity(serviceLoginIntent);
                                    }
                                } else {
                                    if (value.getErrorcode() == 1108) {
                                        // resetInput has already emptied the box, so the sent text
                                        // is put back before any warning is shown.
                                        commentInput.setText(inputText);
                                        // When this config flag is set, a local dialog is built
                                        // here. Otherwise TorriLiaManager shows the warning and
                                        // reports the pressed button to onToxicWarningResult().
                                        if (ConfigManager.getConfig().getDisableTorriLiaApi()) {
                                            // The exit event is created now but submitted only
                                            // when the dialog is dismissed, so the Edit button can
                                            // first mark it as accepted.
                                            UsageEvent toxicWarningEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                            toxicWarningEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                            toxicWarningEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);

                                            commentInput.setText(inputText);

                                            // Post anyway resends with ignoreWarning true. Edit
                                            // returns the user to the restored text. The message
                                            // is HTML that includes the community guidelines URL.
                                            androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(CommentsActivity.this)
                                                    .setTitle(R.string.toxic_comment_confirmation_title)
                                                    .setMessage(Html.fromHtml(getString(R.string.toxic_comment_confirmation_message, ConfigManager.getConfig().getCommunityGuidelinesURLString())))
                                                    .setNegativeButton(R.string.toxic_comment_confirmation_post_anyway_button, (dialog1, which) -> onPostAnyway(dialog1, which))
                                                    .setPositiveButton(R.string.edit_button, (dialog12, which) -> onEditComment(toxicWarningEvent, inputText, dialog12, which))
                                                    .setOnDismissListener(dialog1 -> onDismissToxic(toxicWarningEvent, dialog1))
                                                    .create();
                                            dialog.show();

                                            // The dialog's message view exists only after show(),
                                            // so links are made clickable here, which lets the
                                            // guidelines link in the HTML message open.
                                            View dialogMessage = dialog.findViewById(android.R.id.message);
                                            if (dialogMessage instanceof TextView) {
                                                TextView messageTextView = (TextView) dialogMessage;
                                                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                                            }
                                            // The enter event is submitted as soon as the dialog
                                            // is shown, unlike the exit event.
                                            UsageEvent toxicWarningEventEnterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                            toxicWarningEventEnterEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                            toxicWarningEventEnterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                            toxicWarningEventEnterEvent.submit();
                                        } else {
                                            TorriLiaManager.INSTANCE.showToxicWarning(CommentsActivity.this, (s, i) -> onToxicWarningResult(inputText, s, i));
                                        }
                                    } else if (value.getErrorcode() == 1109) {
                                        // A 1109 result shows the email verification prompt with
                                        // this section's id and title and the posting account's
                                        // email, then drops focus and hides the keyboard.
                                        Account user = account;
                                        ServiceDialogs.INSTANCE.showEmailVerificationPrompt(CommentsActivity.this, section.getSectionId(), section.getTitle(), user.getEmail(), "comment", "social_card");
                                        commentInput.clearFocus();
                                        ScreenUtil.INSTANCE.hideKeyboard(CommentsActivity.this);
                                    }
                                }
                            }
                        }

                        private void onPostAnyway(DialogInterface dialog, int which) {
                            sendComment(true);
                        }

                        // Marks the pending exit event as accepted, puts the cursor after the
                        // restored text and opens the keyboard. The event itself is submitted by
                        // the dismiss listener.
                        private void onEditComment(UsageEvent toxicWarningEvent, String inputText, DialogInterface dialog, int which) {
                            toxicWarningEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                            commentInput.setSelection(inputText.length());
                            ScreenUtil.INSTANCE.showKeyboard(CommentsActivity.this, commentInput, 0);
                        }

                        private void onDismissToxic(UsageEvent toxicWarningEvent, DialogInterface dialog) {
                            toxicWarningEvent.submit();
                        }

                        // A null result does nothing. The positive button returns to editing, the
                        // negative button resends with ignoreWarning true, and any other value is
                        // ignored. Unit is returned to satisfy the Kotlin function type.
                        private Unit onToxicWarningResult(String inputText, String id, Integer result) {
                            if (result != null) {
                                if (result == DialogInterface.BUTTON_POSITIVE) {
                                    // edit comment
                                    commentInput.setSelection(inputText.length());
                                    ScreenUtil.INSTANCE.showKeyboard(CommentsActivity.this, commentInput, 0);
                                } else if (result == DialogInterface.BUTTON_NEGATIVE) {
                                    // post anyway button
                                    sendComment(true);
                                }
                            }
                            return Unit.INSTANCE;
                        }
                    });

            // The input is cleared right after the request is subscribed, without waiting for the
            // server. This is why the 1108 path writes inputText back into the box.
            resetInput();
        }

    }

    @Override
    public void updateRequestedOrientation() {
        // Tablets keep the base class's orientation rule, while phones let the user's rotation
        // setting decide.
        if (FlipboardManager.getInstance().isTablet()) {
            super.updateRequestedOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Hides the keyboard and empties mentions and text. When the service config enables default
     * share text, the box is then prefilled with the primary item's share text and the cursor is
     * placed at its end. It needs config and primaryItem, so it is only called after onCreate sets
     * them.
     */
    private void resetInput() {
        ScreenUtil.INSTANCE.hideKeyboard(this); // hide keyboard
        commentInput.clearMentions(); // remove mentions
        Editable commentText = commentInput.getText();
        if (commentText != null) {
            commentText.clear();
        }
        if (config.getDefaultShareTextEnabled()) {
            String text = ShareTextProvider.getShareText(primaryItem);
            commentInput.setText(text);
            commentInput.setSelection(text.length());
        }

    }
}
