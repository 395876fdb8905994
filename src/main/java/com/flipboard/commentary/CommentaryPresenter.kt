/*
 * Shows the commentary screen for one feed item inside a compose bridge activity. It has two
 * sheets: a list sheet that shows comments, likes or flips under a header for the item, and a
 * composer sheet for new comments and replies. The presenter gets its view models from the
 * activity's store and seeds them from the item in init, then a Crossfade switches between the two
 * sheets on local screen state. A reply target chosen in a comment row, in the flip attribution or
 * on the new-comment button is passed to the mentions model (its author mention) and to the
 * commentary model, and is cleared on dismiss. The unsent draft is kept in MentionsStringCache
 * under the item id across pauses and is dropped after a post succeeds. The companion writes the
 * launch intent and reads it back into a presenter.
 */
package com.flipboard.commentary

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.ComposePresenterType
import com.flipboard.composeBridge.getItemExtra
import com.flipboard.composeBridge.getNavFromExtra
import com.flipboard.composeBridge.getSectionExtra
import com.flipboard.composeBridge.putItemExtra
import com.flipboard.composeBridge.putNavFromExtra
import com.flipboard.composeBridge.putSectionExtra
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.findAuthorLink
import com.flipboard.data.models.findMagazineLink
import com.flipboard.mentions.MentionsViewModel
import app.mentions.TextFieldWithMentions
import app.mentions.TextWithMentions
import avatar.Avatar
import commentary.CommentTab
import commentary.CommentaryPresenterComposables
import commentary.ContextItemHeader
import commentary.ContextStatusHeader
import commentary.FlipAttributionWithCaption
import commentary.FlipsCountDisplay
import commentary.FlipsItem
import commentary.ItemCountsText
import commentary.LikesCountDisplay
import commentary.LikesItem
import commentary.MoreActionsOverflowButton
import commentary.NewCommentButton
import commentary.OverflowMenuOption
import commentary.OverflowMenuOptionType
import commentary.ReplyButton
import commentarycore.CommentThread
import commentarycore.CommentaryItem
import commentary.MentionsStringCache
import commentarycore.ReplyingToHeader
import commentarycore.emptyCommentThread
import commentaryitems.CommentaryItemFactory
import dialogs.ConfirmationDialog
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.MentionLink
import flipboard.service.FlipboardManager
import flipboard.service.ItemCache
import flipboard.service.Section
import flipboard.service.config
import kotlinx.coroutines.CoroutineScope
import mentions.Mention
import mentions.MentionsString
import ui.button.FLButtonDefaults
import ui.button.FLButtonWithLoading
import ui.button.FLIconButtonVector
import ui.button.FLOutlineButton
import ui.theme.FLTextStyles
import ui.theme.FlipboardTheme
import ui.util.ClipboardUtil.copyToClipboard
import ui.util.TimeFormatter
import ui.util.rememberFlow

/**
 * The constructor arguments are not kept as properties. They are only handed to the view models in
 * init, and every later read goes through commentaryViewModel.commentItem and the other view model
 * state.
 */
class CommentaryPresenter(
    private val activity: ComponentActivity,
    commentItem: CommentaryItem,
    commentaryDisplayType: CommentTab,
    expandCaptionOnOpen: Boolean,
) : ComposePresenter {
    private lateinit var coroutineScope: CoroutineScope

    /**
     * viewModels() is lazy and scoped to the activity, so each model here is created on first
     * access in init and lives in the activity's ViewModelStore. It outlasts this presenter object
     * across configuration changes.
     */
    private val commentaryViewModel: CommentaryViewModel by activity.viewModels()
    private val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val likesViewModel: LikesCommentaryViewModel by activity.viewModels()

    private val flipsViewModel: FlipsCommentaryViewModel by activity.viewModels()

    init {
        // Must run before the likes and flips models read the item.
        commentaryViewModel.initialize(
            commentItem = commentItem,
            expandCaptionOnOpen = expandCaptionOnOpen,
            commentaryDisplayType = commentaryDisplayType
        )
        // The likes and flips models get the same item that the commentary model was initialized
        // with. Their lists feed LikesSheetContent and FlipsSheetContent.
        likesViewModel.setCommentItem(commentItem)
        flipsViewModel.setCommentItem(commentItem)
        // Restores any draft that onPause saved for this item id, so reopening the same item
        // brings back the unsent text and its mentions.
        val mentions = MentionsStringCache.getMentions(commentItem.itemId)
        mentionsViewModel.initMentions(commentItem.mentionContext, mentions)
    }

    /**
     * Always true: this presenter always reports a content view to the bridge.
     */
    override val hasContentView: Boolean
        get() = true

    /**
     * This is the single route for opening a section link. Comment rows, likes, flips, the header
     * and mention taps all end here, and the view model does the navigation with the activity.
     */
    private fun openSectionLink(link: ValidSectionLink) {
        commentaryViewModel.openSectionLink(activity, link)
    }

    /**
     * Resolves a tapped mention by comparing its remoteid with each link's remoteId and opening
     * the first match. A null list, or no match, does nothing. For example, a mention with
     * remoteid "b" and links with remoteIds ["a", "b", "b"] opens the second link.
     */
    private fun openMentionLink(mention: MentionLink, sectionLinks: List<ValidSectionLink>?) {
        if (sectionLinks != null) {
            sectionLinks.firstOrNull { it.remoteId == mention.remoteid }?.let { link ->
                openSectionLink(link)
            }
        }
    }

    /**
     * The current target is read before it is set to null, because its authorMention is what has
     * to come out of the draft. Reversing the two steps would leave a stale author mention in the
     * text after dismissing or switching targets.
     */
    private fun clearReplyTarget() {
        commentaryViewModel.replyTarget?.authorMention?.let { mention ->
            mentionsViewModel.removeMention(mention)
        }
        commentaryViewModel.setReplyTarget(null)
    }

    /**
     * Clearing first means at most one reply target's author mention is in the draft at a time.
     * The new author mention is then selected with true, where picks from the suggestion list pass
     * false. Only after that is the target stored.
     */
    private fun onReplyTargetSelected(target: CommentaryHeader) {
        clearReplyTarget()
        target.authorMention?.let { mention ->
            mentionsViewModel.selectMention(mention, true)
        }
        commentaryViewModel.setReplyTarget(target)
    }

    /**
     * refresh runs on every resume, the first one included, so the thread reloads whenever the
     * screen returns to the foreground. onPause saves the live mentions string under the item id,
     * which the init block reads back.
     */
    override val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            commentaryViewModel.refresh()
        }

        override fun onPause(owner: LifecycleOwner) {
            MentionsStringCache.putMentions(
                commentaryViewModel.commentItem.itemId,
                mentionsViewModel.mentionsStringState.value
            )
            super.onPause(owner)
        }
    }

    /**
     * The screen choice is held with remember, not rememberSaveable. It therefore starts over at
     * CommentList whenever ContentView re-enters composition, for example after a configuration
     * change.
     */
    @Composable
    override fun ContentView() {
        FlipboardTheme {
            var screen by remember { mutableStateOf(CommentaryScreen.CommentList) }
            Crossfade(targetState = screen) { currentScreen ->
                when (currentScreen) {
                    // Replying always goes through onReplyTargetSelected before the switch, so the
                    // composer opens with the target and its author mention already in place.
                    CommentaryScreen.CommentList -> CommentSheet(onReplyClicked = { target ->
                        onReplyTargetSelected(target)
                        screen = CommentaryScreen.NewComment
                    })

                    CommentaryScreen.NewComment -> {
                        // Reading the state by delegation makes this branch recompose on each
                        // change to the draft. Suggestions are an empty list until the flow first
                        // emits.
                        val mentionsString by mentionsViewModel.mentionsStringState
                        val mentionSuggestions by mentionsViewModel.mentions.collectAsState(initial = emptyList())
                        NewCommentSheet(
                            commentFieldValue = mentionsViewModel.textFieldValueState.value,
                            mentionsString = mentionsString,
                            mentionSuggestions = mentionSuggestions,
                            isSubmitting = commentaryViewModel.isSubmittingComment,
                            replyTarget = commentaryViewModel.replyTarget,
                            onTextFieldValueChange = mentionsViewModel::onMentionInputTextUpdated,
                            onDismissClicked = {
                                clearReplyTarget()
                                screen = CommentaryScreen.CommentList
                            },
                            // The sheet stays until the comment is in the thread, so a request to confirm
                            // its text shows over it.
                            onSubmitCommentClick = {
                                commentaryViewModel.submitComment(mentionsString) {
                                    // This success callback runs only when submitComment invokes
                                    // it. The cached draft is removed and the mentions model
                                    // cleared before returning to the list, so neither a later
                                    // onPause nor a new presenter for this item brings back the
                                    // text that was just posted.
                                    MentionsStringCache.removeMentions(commentaryViewModel.commentItem.itemId)
                                    mentionsViewModel.clear()
                                    screen = CommentaryScreen.CommentList
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    @Composable
    fun CommentSheet(onReplyClicked: (CommentaryHeader) -> Unit) {
        coroutineScope = rememberCoroutineScope()
        // While isLoading is true, the thread, count and error collected below are not drawn. Only
        // the header and a spinner are, and the header still gets the reply callback.
        val isLoading = commentaryViewModel.isLoading
        // emptyCommentThread() is what the sheet sees until the flow first emits.
        val commentThread by rememberFlow(commentaryViewModel.commentThreadFlow)
            .collectAsState(initial = emptyCommentThread())
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val genericErrorState = commentaryViewModel.genericErrorState.collectAsState().value
        if (isLoading) {
            // Only the header is known while the thread loads
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(com.flipboard.ui.core.R.color.surface_primary)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                contextHeader(
                    commentaryViewModel.commentItem,
                    commentaryViewModel.isCaptionExpanded,
                    true,
                    onReplyClicked
                )
                item {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                }
            }
        } else {
            // After loading, the selected tab decides what the sheet shows. The thread, count and
            // error are only passed on to the comments tab.
            CommentSheetContent(
                Modifier.fillMaxSize(),
                commentThread,
                commentCount,
                genericErrorState,
                onReplyClicked
            )
        }
    }

    @Composable
    fun CommentSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        genericErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (CommentaryHeader) -> Unit,
    ) {
        // Any tab value besides these three draws nothing.
        when (commentaryViewModel.selectedTab) {
            CommentTab.COMMENTS -> CommentsSheetContent(
                modifier,
                commentThread,
                commentCount,
                genericErrorState,
                onReplyToCommentClicked
            )

            // The likes and flips tabs read their own view models and get no reply callback, so
            // their headers show no reply option and no flip attribution.
            CommentTab.LIKES -> LikesSheetContent()
            CommentTab.FLIPS -> FlipsSheetContent()
            else -> {}
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        commentaryErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (CommentaryHeader) -> Unit,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val isCaptionExpanded = commentaryViewModel.isCaptionExpanded
        val listState = rememberLazyListState()
        // Computed here, outside the LazyColumn, so that the floating button's visibility follows
        // the scroll direction of this list state.
        val isScrollingUp = listState.isScrollingUp()
        Box(
            modifier = modifier.background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
        ) {
            // Item order: the header, then the count. With comments, the rows follow, then a "show
            // more" button if the thread has more, then a spacer. With zero comments, a reply
            // placeholder follows only when commenting is allowed. With zero comments and no
            // commenting, only the header and count appear.
            LazyColumn(state = listState) {
                contextHeader(commentItem, isCaptionExpanded, true, onReplyToCommentClicked)
                commentCountItem(commentCount)
                if (commentCount > 0) {
                    commentList(
                        commentItem.canComment,
                        commentItem.ownerId,
                        commentThread.comments,
                        onReplyToCommentClicked
                    )
                    if (commentThread.hasMoreComments) {
                        moreCommentsItem()
                    }
                    // The 80dp spacer equals the 56dp button plus its 24dp padding (56 + 24 = 80),
                    // so the last comment can scroll clear of the floating button.
                    item(key = "fab_spacer") {
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                } else if (commentItem.canComment) {
                    item(content = CommentaryPresenterComposables.replyPlaceholderItem)
                }
            }
            // The density converts 80dp to pixels for the slide-in offset. A positive offset makes
            // the button rise from 80dp below its resting place.
            val density = LocalDensity.current
            // The add-comment button only shows while scrolling towards the top
            AnimatedVisibility(
                visible = commentItem.canComment && isScrollingUp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 80.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 150 }),
            ) {
                // A null commentary and null name make a target with no author mention and no
                // replying-to header. It follows the same path as a reply: the old target is
                // cleared and the composer opens.
                NewCommentButton(
                    modifier = Modifier.size(56.dp),
                    onSelect = { onReplyToCommentClicked(CommentaryHeader.FromCommentary(null, null)) }
                )
            }
        }
        // The three confirmation dialogs are drawn outside the Box, and each shows only while its
        // view model flag is set. The error display shows a toast only when the passed state is an
        // Error.
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun LikesSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val isCaptionExpanded = commentaryViewModel.isCaptionExpanded
        // The list starts empty until the flow emits, and the count shown below is this list's
        // size, so it reads 0 before the first emission.
        val likes by rememberFlow(likesViewModel.observeComments())
            .collectAsState(initial = emptyList())
        val likesState by likesViewModel.observeState().collectAsState()
        // Called before the list is laid out, so a failed load shows its toast even while the list
        // is still empty.
        DisplayLikesError(likesState)
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Header without flip attribution and without a reply callback, so the attribution
                // row and its reply lock are omitted.
                contextHeader(commentItem, isCaptionExpanded, false)
                item(key = "likesCount") {
                    LikesCountDisplay(counts = likes.size)
                }
                // Keys are like ids, and LazyColumn requires them to be unique within the list.
                // dateCreated is multiplied by 1000 before formatting, so a value of 1,700,000,000
                // becomes 1,700,000,000,000.
                items(items = likes, key = { it.id }) { like ->
                    LikesItem(
                        commentary = like,
                        dateString = TimeFormatter.formatTimestamp(like.dateCreated * 1000, LocalContext.current, true).toString(),
                        onLinkSelected = ::openSectionLink
                    )
                }
            }
        }
    }

    @Composable
    fun FlipsSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val isCaptionExpanded = commentaryViewModel.isCaptionExpanded
        // Same layout as the likes tab: the header, a count taken from the list size, then one row
        // per flip.
        val flips by rememberFlow(flipsViewModel.comments)
            .collectAsState(initial = emptyList())
        // The flips model's likesState goes through the same one-time error toast as the likes
        // tab.
        val likesState by flipsViewModel.likesState.collectAsState()
        DisplayLikesError(likesState)
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextHeader(commentItem, isCaptionExpanded, false)
                item(key = "flipsCount") {
                    FlipsCountDisplay(counts = flips.size)
                }
                // No key is given, so flip rows are tracked by position in the list.
                items(items = flips) { flip ->
                    FlipsItem(commentary = flip, onLinkSelected = ::openSectionLink)
                }
            }
        }
    }

    /**
     * The text itself is owned by the mentions model and passed in. This composable keeps only
     * focus handling and whether Post is enabled.
     */
    @Composable
    fun NewCommentSheet(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionsString,
        mentionSuggestions: List<Mention>,
        isSubmitting: Boolean,
        replyTarget: CommentaryHeader?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // Starts false and changes only in onValueChange, so it follows the last edit made in this
        // field rather than the value the sheet opened with. It resets whenever the sheet leaves
        // composition.
        var isPostEnabled by remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FLIconButtonVector(
                    imageVector = Icons.Default.Close,
                    onClick = { onDismissClicked() },
                    tintColor = colorResource(com.flipboard.ui.core.R.color.text_primary),
                )
                Text(
                    text = stringResource(R.string.new_comment),
                    modifier = Modifier.weight(1.0f, fill = true),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = FLTextStyles.Title.medium,
                )
                // Focus is cleared before the submit callback runs, so the field loses focus as
                // the post starts. isSubmitting turns the button into its loading form.
                FLButtonWithLoading(
                    text = stringResource(R.string.post_button),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isSubmitting,
                    enabled = isPostEnabled,
                    colors = FLButtonDefaults.textColors(),
                )
            }
            // A new comment (not a reply) has a target without a name, and no header.
            replyTarget?.name?.let { name ->
                ReplyingToHeader(name, replyTarget.text)
            }
            // With no suggestions, the field fills the sheet. With suggestions, it takes 30% of
            // the height and the list below takes the rest. The field is disabled while a post is
            // in flight.
            TextFieldWithMentions(
                modifier = Modifier.focusRequester(focusRequester).then(
                    if (mentionSuggestions.isEmpty()) {
                        Modifier.fillMaxSize()
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.3f)
                    }
                ),
                mentionsString = mentionsString,
                value = commentFieldValue,
                onValueChange = { value ->
                    isPostEnabled = value.text.isNotBlank()
                    onTextFieldValueChange(value)
                },
                maxLines = 100,
                enabled = !isSubmitting,
                placeholder = stringResource(R.string.type_your_reply),
                singleLine = false,
            )
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
                ) {
                    // Tapping a suggestion selects it in the mentions model, which updates the
                    // draft and the suggestion list through the states read in ContentView.
                    mentionSuggestionItems(mentionSuggestions)
                }
            }
        }
        // The toxic-comment dialog is drawn over the composer, since the sheet stays open until
        // the comment is posted.
        DisplayToxicCommentDialogIfPresent()
        // The Unit key runs this once each time the sheet enters composition, putting focus in the
        // field when the composer opens.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // System back acts like the close button: it clears the reply target and returns to the
        // list instead of leaving the activity.
        BackHandler {
            onDismissClicked()
        }
    }

    // Tracks scroll direction from the first visible item's index and offset
    @Composable
    private fun LazyListState.isScrollingUp(): Boolean {
        // The previous index and offset are remembered per list state, so switching to another
        // LazyListState starts a fresh comparison.
        var previousIndex by remember(this) { mutableStateOf(firstVisibleItemIndex) }
        var previousScrollOffset by remember(this) { mutableStateOf(firstVisibleItemScrollOffset) }
        return remember(this) {
            derivedStateOf {
                // A change of first visible index decides on its own: a smaller index means moving
                // up, so going from 3 to 2 gives true. With the same index, the offsets are
                // compared: 120 to 80 gives true and 80 to 120 gives false. Equal offsets count as
                // up, so a list at rest reports true.
                if (previousIndex != firstVisibleItemIndex) {
                    previousIndex > firstVisibleItemIndex
                } else {
                    previousScrollOffset >= firstVisibleItemScrollOffset
                }.also {
                    // The previous values are updated inside the derived block, so each evaluation
                    // compares against the last position it saw rather than the first.
                    previousIndex = firstVisibleItemIndex
                    previousScrollOffset = firstVisibleItemScrollOffset
                }
            }
        }.value
    }

    /**
     * Status items get a plain item, with the caption expansion and mention taps. Other items get
     * a sticky header that stays pinned while the list scrolls, which is why the experimental
     * opt-in is needed. The flip attribution row is added only when asked for and when the item
     * has one.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.contextHeader(
        commentItem: CommentaryItem,
        isCaptionExpanded: Boolean,
        showFlipAttribution: Boolean,
        onReplyClicked: ((CommentaryHeader) -> Unit)? = null,
    ) {
        if (commentItem.contentItem.isStatus) {
            item(key = "contextStatusHeader") {
                ContextStatusHeader(
                    contextItem = commentItem.contentItem,
                    isStatusEnabled = isCaptionExpanded,
                    onMentionSelected = { openMentionLink(it, commentItem.contentItem.sectionLinks) }
                )
            }
        } else {
            stickyHeader(key = "contextItemHeader") {
                ContextItemHeader(contextItem = commentItem.contentItem)
            }
        }
        if (showFlipAttribution) {
            commentItem.flipAttribution?.let { attribution ->
                item(key = "flipAttribution") {
                    FlipAttributionWithCaption(
                        flipAttribution = attribution,
                        flipboardUrl = null,
                        isStatusEnabled = isCaptionExpanded,
                        shouldShowLockedView = onReplyClicked != null && commentItem.canComment,
                        overflowOptions = emptyList(),
                        onReplySelect = { onReplyClicked?.invoke(CommentaryHeader.FromAttribution(attribution)) },
                        onClickAuthor = { attribution.sectionLinks?.findAuthorLink()?.let(::openSectionLink) },
                        onClickMagazine = { attribution.sectionLinks?.findMagazineLink()?.let(::openSectionLink) },
                        onMentionSelected = { openMentionLink(it, attribution.sectionLinks) }
                    )
                }
            }
        }
    }

    /**
     * The count is passed twice: once to choose the plural form, and once as the format argument.
     * A count of 1 picks the singular form and a count of 3 the plural, each with the number
     * filled in.
     */
    private fun LazyListScope.commentCountItem(count: Int) {
        item(key = "commentCount") {
            ItemCountsText(countDisplay = pluralStringResource(R.plurals.comment_count, count, count))
        }
    }

    private fun LazyListScope.commentList(
        canComment: Boolean,
        ownerId: String,
        comments: List<Commentary>,
        onReplyClicked: (CommentaryHeader) -> Unit,
    ) {
        // Rows are keyed by comment id, which LazyColumn needs to be unique. The id also keeps a
        // row's state attached to its comment as more comments load above or below it.
        items(items = comments, key = { it.id }) { commentary ->
            CommentRow(
                commentary = commentary,
                ownerId = ownerId,
                canComment = canComment,
                onReplyClicked = onReplyClicked,
                onSectionLinkClicked = ::openSectionLink,
                onMentionClicked = ::openMentionLink
            )
        }
    }

    /**
     * Added only when the thread reports more comments. The loaded comments then arrive through
     * the thread flow collected in CommentSheet.
     */
    private fun LazyListScope.moreCommentsItem() {
        item(key = "loadMoreCommentsButton") {
            FLOutlineButton(
                text = stringResource(R.string.show_more_overflow_title),
                onClick = { commentaryViewModel.loadMoreComments() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }

    private fun LazyListScope.mentionSuggestionItems(suggestions: List<Mention>) {
        // Keyed by remoteId. Selecting passes false, where choosing a reply target passes true.
        items(items = suggestions, key = { it.remoteId }) { suggestion ->
            MentionSuggestionRow(
                suggestion = suggestion,
                onClick = { mentionsViewModel.selectMention(suggestion, false) }
            )
        }
    }

    /**
     * One comment: its author, age and text with its mentions, and (when the user may comment) a
     * reply button; the menu copies it, and removes it (the user's own, or any on the owner's item)
     * or reports and blocks its author (someone else's), each after a confirmation.
     */
    @Composable
    private fun CommentRow(
        commentary: Commentary,
        ownerId: String,
        canComment: Boolean,
        onReplyClicked: (CommentaryHeader) -> Unit,
        onSectionLinkClicked: (ValidSectionLink) -> Unit,
        onMentionClicked: (MentionLink, List<ValidSectionLink>?) -> Unit,
    ) {
        // The uid is read on every composition of the row and compared with both the comment's
        // author and the item owner.
        val uid = FlipboardManager.instance.user.uid
        val isOwn = commentary.authorId == uid
        // listOfNotNull drops each option whose takeIf failed. Your own comment on someone else's
        // item gives copy and remove. Another user's comment on your item gives all four. Another
        // user's comment on someone else's item gives copy, report and block.
        val options = listOfNotNull(
            OverflowMenuOption(OverflowMenuOptionType.COPY) { activity.copyToClipboard(it.text.orEmpty()) },
            OverflowMenuOption(OverflowMenuOptionType.REMOVE, commentaryViewModel::showDeleteConfirmation).takeIf { isOwn || ownerId == uid },
            OverflowMenuOption(OverflowMenuOptionType.REPORT, commentaryViewModel::showReportConfirmation).takeIf { !isOwn },
            OverflowMenuOption(OverflowMenuOptionType.BLOCK, commentaryViewModel::showBlockUserConfirmation).takeIf { !isOwn },
        )
        val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary)
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Avatar(
                size = 32.dp,
                name = commentary.authorDisplayName.orEmpty(),
                imageUrl = commentary.authorImage?.largestUrl,
                onClick = { commentary.sectionLinks?.findAuthorLink()?.let(onSectionLinkClicked) },
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                // dateCreated is multiplied by 1000 before formatting, the same conversion used
                // for likes.
                Text(
                    text = commentary.authorDisplayName.orEmpty() + " · " +
                        TimeFormatter.formatTimestamp(commentary.dateCreated * 1000, LocalContext.current, true),
                    color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                    style = FLTextStyles.Label.medium,
                )
                // The mentions string is rebuilt from the comment's text and section links on each
                // composition, and mention taps are resolved against those same links.
                TextWithMentions(
                    mentionsString = MentionsString.create(commentary.text.orEmpty(), commentary.sectionLinks),
                    onMentionSelected = { onMentionClicked(it, commentary.sectionLinks) },
                    textColor = textColor,
                )
            }
            if (canComment) {
                // The target carries the comment and its author's name. The name makes the
                // composer show a replying-to header, where the new-comment button's target has
                // none.
                ReplyButton(Modifier.size(32.dp), textColor) { onReplyClicked(CommentaryHeader.FromCommentary(commentary, commentary.authorDisplayName)) }
            }
            MoreActionsOverflowButton(Modifier.size(32.dp), textColor, commentary, options)
        }
    }

    /** A user offered for the name being typed. */
    @Composable
    private fun MentionSuggestionRow(suggestion: Mention, onClick: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(size = 32.dp, name = suggestion.displayName, imageUrl = suggestion.imageUrl)
            Spacer(modifier = Modifier.width(8.dp))
            Text(suggestion.displayName, color = colorResource(com.flipboard.ui.core.R.color.text_primary), style = FLTextStyles.Body.bold)
            suggestion.handle?.let {
                Text(" @$it", color = colorResource(com.flipboard.ui.core.R.color.text_tertiary), style = FLTextStyles.Body.small)
            }
        }
    }

    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        // Confirming or dismissing is handed to the view model, which owns the flag that shows
        // this dialog.
        AnimatedVisibility(visible = commentaryViewModel.isBlockUserConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.confirmBlockUser() },
                confirmText = stringResource(R.string.block_user_confirm_button),
                onDismissRequest = { commentaryViewModel.dismissBlockUserConfirmation() },
                dismissText = stringResource(R.string.cancel_button),
                text = CommentaryPresenterComposables.blockUserText,
            )
        }
    }

    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        // Same pattern as the block dialog, with an added title. Confirming calls
        // confirmDeleteComment on the view model.
        AnimatedVisibility(visible = commentaryViewModel.isDeleteConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.confirmDeleteComment() },
                confirmText = stringResource(R.string.remove_button),
                onDismissRequest = { commentaryViewModel.dismissDeleteConfirmation() },
                dismissText = stringResource(R.string.cancel_button),
                title = CommentaryPresenterComposables.confirmDeleteText,
                text = CommentaryPresenterComposables.removeCommentText,
            )
        }
    }

    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        // Same pattern. Confirming calls confirmReportComment on the view model.
        AnimatedVisibility(visible = commentaryViewModel.isReportConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.confirmReportComment() },
                confirmText = stringResource(R.string.flag_inappropriate),
                onDismissRequest = { commentaryViewModel.dismissReportConfirmation() },
                dismissText = stringResource(R.string.cancel_button),
                text = CommentaryPresenterComposables.reportAuthorText,
            )
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        // isActionPending is remembered inside the AnimatedVisibility content, so it is back to
        // true each time the dialog enters again. The confirm button, labelled edit, only
        // dismisses, which returns the user to the field. The dismiss button, labelled post
        // anyway, clears focus and posts. onDismissRequest is not guarded by the flag.
        AnimatedVisibility(visible = commentaryViewModel.isToxicCommentConfirmationVisible) {
            // Lets only the first button press of this dialog take effect
            var isActionPending by remember { mutableStateOf(true) }
            ConfirmationDialog(
                onDismissRequest = { commentaryViewModel.dismissToxicCommentConfirmation() },
                onConfirmClick = {
                    if (isActionPending) {
                        isActionPending = false
                        commentaryViewModel.dismissToxicCommentConfirmation()
                    }
                },
                confirmText = stringResource(R.string.edit_button),
                dismissText = stringResource(R.string.toxic_comment_confirmation_post_anyway_button),
                onDismissClick = {
                    if (isActionPending) {
                        isActionPending = false
                        focusManager.clearFocus()
                        commentaryViewModel.postCommentAnyway()
                    }
                },
                title = CommentaryPresenterComposables.toxicCommentTitle,
                text = { Text(text = commentaryViewModel.toxicCommentMessage.ifEmpty { HtmlCompat.fromHtml(stringResource(R.string.toxic_comment_confirmation_message, config.communityGuidelinesURLString.orEmpty()), 0).toString() }) },
            )
        }
    }

    /** A failed likes load is told as a commentary error, once for each new likes state. */
    @Composable
    private fun DisplayLikesError(likesState: LikesState) {
        // Keyed on likesState, so the flag goes back to false whenever a state unequal to the last
        // one arrives. Each such Error state is wrapped in a FlapException and shown through the
        // generic error toast.
        var likesErrorShown by remember(likesState) { mutableStateOf(false) }
        (likesState as? LikesState.Error)?.takeIf { !likesErrorShown }?.let {
            likesErrorShown = true
            DisplayGenericCommentaryError(CommentaryErrorState.Error(CommentaryRepository.FlapException(it.flapResult)))
        }
    }

    @Composable
    private fun DisplayGenericCommentaryError(errorState: CommentaryErrorState) {
        when (errorState) {
            is CommentaryErrorState.Error -> {
                // A null or blank message falls back to the generic string, so a message of "  "
                // shows the fallback. The error is cleared on the view model right after the toast
                // is shown.
                val message = errorState.error.message
                Toast.makeText(
                    activity,
                    if (message.isNullOrBlank()) {
                        activity.getString(R.string.something_wrong_error_message)
                    } else {
                        errorState.error.message
                    },
                    Toast.LENGTH_LONG
                ).show()
                commentaryViewModel.clearGenericError()
            }

            CommentaryErrorState.None -> Unit
        }
    }

    /**
     * The two sheets that ContentView crossfades between.
     */
    private enum class CommentaryScreen {
        CommentList,
        NewComment,
    }

    companion object {
        /**
         * Returns null when the intent has no item, no section, or the factory builds no
         * commentary item. A missing navFrom becomes "unknown", and a missing display type is 0,
         * the first entry of CommentTab. The extra keys must match the strings written in
         * createIntent.
         */
        fun createPresenterFromIntent(
            activity: ComponentActivity,
            intent: Intent
        ): CommentaryPresenter? {
            val item = intent.getItemExtra() ?: return null
            val section = intent.getSectionExtra() ?: return null
            val isMagazineComment = intent.getBooleanExtra("extra_is_magazine_comment", false)
            val navFrom = intent.getNavFromExtra() ?: "unknown"

            val commentItem = CommentaryItemFactory.create(
                activity, item, section, isMagazineComment, navFrom
            ) ?: return null

            // The display type travels as an ordinal, so both sides depend on CommentTab keeping
            // the same order. An ordinal outside entries throws when indexing.
            val displayType =
                CommentTab.entries[intent.getIntExtra("extra_commentary_display_type", 0)]
            val expandCaptionOnOpen = intent.getBooleanExtra("extra_expand_comment_on_open", false)

            return CommentaryPresenter(
                activity,
                commentItem,
                displayType,
                expandCaptionOnOpen
            )
        }

        fun createIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            commentaryDisplayType: CommentTab,
            expandCaptionOnOpen: Boolean,
            isMagazineComment: Boolean,
            navFrom: String,
        ): Intent {
            // The bridge intent names the Commentary presenter type. createPresenterFromIntent
            // reads the extras added here back out.
            val intent = ComposeBridgeActivity.createIntent(
                context,
                ComposePresenterType.Commentary
            ).apply {
                putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
                putExtra("extra_expand_comment_on_open", expandCaptionOnOpen)
                putExtra("extra_is_magazine_comment", isMagazineComment)
                // Cached every time an intent is built, whether or not it is started, so the
                // presenter finds the item.
                ItemCache.cacheItem(section, item)
                // The section, item and navFrom are written with the bridge helpers whose getters
                // createPresenterFromIntent uses.
                putSectionExtra(section)
                putItemExtra(item)
                putNavFromExtra(navFrom)
            }

            return intent
        }
    }
}
