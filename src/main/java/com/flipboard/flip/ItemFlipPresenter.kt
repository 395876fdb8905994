/*
 * Drives a compose flow for flipping an item into a magazine, with screens to pick content, add a
 * caption, enter a URL and choose a magazine. fromIntent reads the launching intent's extras and
 * seeds three activity-scoped view models, then ContentView renders whichever step
 * CreateFlipViewModel exposes. The camera, gallery and magazine-creation launchers feed their
 * results back into the same view models. Submissions report through onComplete, which either
 * shows an error toast or finishes the activity. Because the launchers are registered in property
 * initializers, the presenter has to be built while the activity is being created.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Patterns
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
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
import com.flipboard.mentions.MentionsViewModel
import dialogs.ConfirmationDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import mention.ServiceType
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ui.createmagazine.CreateMagazinePresenter
import usage.ItemTracker
import java.io.File

class ItemFlipPresenter(private val activity: FlipboardActivity): ComposePresenter {
    /**
     * All three view models come from activity.viewModels(), so they are scoped to the hosting
     * activity and shared with anything else that asks the same activity for them.
     */
    private val createFlipViewModel: CreateFlipViewModel by activity.viewModels()
    private val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val magazinePickerViewModel: MagazinePickerViewModel by activity.viewModels()

    /**
     * Registering for activity results is only allowed before the activity reaches STARTED, which
     * is why these launchers are created when the presenter is constructed.
     */
    private val cameraPhotoLauncher: ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                // imageUri was stored by startCameraAction before the camera opened. It is cleared
                // after attaching so that a later result cannot attach the same file twice.
                createFlipViewModel.imageUri?.let {
                    attachMedia(it, true); createFlipViewModel.imageUri = null
                }
            } else {
                // A cancelled or failed capture resets the compose status instead of leaving it in
                // an in-progress state.
                createFlipViewModel.clearStatus()
            }
        }
    /**
     * GetContent returns null when the user backs out of the picker, and in that case nothing is
     * attached.
     */
    private val galleryLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { attachMedia(it) }
        }
    /**
     * The result code is not checked. The magazine_id extra is passed through as-is, along with
     * the current mention text, a callback that refreshes the magazine lists, and onComplete.
     */
    private val intentLauncher =
    activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result ->
        createFlipViewModel.createMagazine(
            result.data?.getStringExtra("magazine_id"),
            mentionsViewModel.mentionsStringState.value,
            magazinePickerViewModel::updateAndGetMagazines,
            ::onComplete
        )
    }

    @Composable
    override fun ContentView() {
        val keyboardController = LocalSoftwareKeyboardController.current
        // Recomposes whenever the view model moves to another step. That step chooses the screen
        // in both animation modes.
        val screen by createFlipViewModel.step.collectAsState()
        val isPosting by createFlipViewModel.submitting.collectAsState()
        // Computed only once per composition, so canChangeContent stays fixed even after content
        // is attached later.
        val hasInitialItem = remember { createFlipViewModel.hasInitialItem() }
        val useSlideTransitions = remember { FlipboardManager.instance.shouldAnimateTransitions() }
        // When transitions are disabled, one Crossfade swaps whole screens. Otherwise each screen
        // gets its own AnimatedVisibility, so the outgoing and incoming screens can animate at the
        // same time.
        if (!useSlideTransitions) {
            Crossfade(
                targetState = screen,
                animationSpec = tween(600),
                label = "item flip content animation"
            ) { targetScreen ->
                when (targetScreen) {
                    CreateFlipViewModel.ComposeStep.SelectMagazines -> SelectMagazine(::handleOnBackPressed)
                    // canChangeContent is the inverse of hasInitialItem. The back callback hides
                    // the soft keyboard before stepping back, so it does not linger over the
                    // previous screen.
                    CreateFlipViewModel.ComposeStep.SelectContent -> SelectFlipContent(false, !hasInitialItem, isPosting, {
                        keyboardController?.hide()
                        handleOnBackPressed()
                    })
                    CreateFlipViewModel.ComposeStep.SelectUrl -> SelectUrlContent(::handleOnBackPressed)
                    // In crossfade mode the caption step shows the content screen in caption mode.
                    CreateFlipViewModel.ComposeStep.AddCaption -> SelectFlipContent(true, !hasInitialItem, isPosting, {
                        keyboardController?.hide()
                        handleOnBackPressed()
                    })
                }
            }
        } else {
            AnimatedVisibility(
                visible = screen == CreateFlipViewModel.ComposeStep.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                SelectMagazine(::handleOnBackPressed)
            }
            // SelectContent and AddCaption share one AnimatedVisibility, so moving between them
            // only flips the isAddingCaption argument and does not remove the screen.
            val contentVisible = screen == CreateFlipViewModel.ComposeStep.SelectContent || screen == CreateFlipViewModel.ComposeStep.AddCaption
            // The caption step slides in from the side, the content step only fades.
            val contentEnter = if (screen == CreateFlipViewModel.ComposeStep.SelectContent) fadeIn(tween(600))
                else slideInHorizontally(tween(600)) { it } + fadeIn(tween(600))
            // The slide lambda returns the full width, so the caption screen starts or ends one
            // full width off to the side, while the plain content step only fades.
            val contentExit = if (screen == CreateFlipViewModel.ComposeStep.SelectContent) fadeOut(tween(600))
                else slideOutHorizontally(tween(600)) { it } + fadeOut(tween(600))
            AnimatedVisibility(
                visible = contentVisible,
                enter = contentEnter,
                exit = contentExit
            ) {
                SelectFlipContent(screen == CreateFlipViewModel.ComposeStep.AddCaption, !hasInitialItem, isPosting, {
                    keyboardController?.hide()
                    handleOnBackPressed()
                })
            }
            AnimatedVisibility(
                visible = screen == CreateFlipViewModel.ComposeStep.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                SelectUrlContent(::handleOnBackPressed)
            }
        }
        // Routes the system back gesture through the same step logic as the on-screen back
        // buttons.
        BackHandler { handleOnBackPressed() }
    }

    /**
     * isPhoto is true only for camera captures. Any error from the upload is turned into the
     * connectivity-aware toast.
     */
    private fun attachMedia(uri: Uri, isPhoto: Boolean = false) {
        createFlipViewModel.uploadImage(activity, uri, isPhoto) { error ->
            if (error != null) {
                showNetworkError()
            }
        }
    }
    private fun handleOnBackPressed() {
        // goBack reports whether there is no earlier step to return to. Only then is the activity
        // finished; otherwise the view model has already changed the step.
        if (createFlipViewModel.goBack()) {
            activity.finish()
        }
    }
    private fun onComplete(magazine: String?, exception: Throwable?) {
        // An exception takes precedence over the magazine name. On success the toast appears only
        // when a name was supplied, but the activity finishes either way.
        if (exception != null) {
            showNetworkError()
        } else {
            if (magazine != null) {
                Toast.makeText(activity, activity.getString(R.string.flipped_into_format, magazine), Toast.LENGTH_SHORT).show()
            }
            activity.finish()
        }
    }

    private fun launchComposeIntent() {
        val section = createFlipViewModel.section
        // The result of the magazine-creation screen comes back through intentLauncher, which then
        // creates the magazine and completes the flip.
        val intent = CreateMagazinePresenter.createIntent(
            activity,
            false,
            createFlipViewModel.navFrom,
            section?.getRemoteId()
        )
        intentLauncher.launch(intent)
    }

    @SuppressLint("MissingPermission")
    private fun showNetworkError() {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If there is no active network, activeNetworkInfo is null and the user is treated as
        // offline, so the offline message is shown.
        val isConnected = cm.activeNetworkInfo?.isConnected ?: false
        val message = if (isConnected)
            activity.getString(R.string.flip_error_generic)
        else
            activity.getString(R.string.flip_error_offline)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    @Composable
    private fun showResendEmailDialog() {
        // Visibility follows the view model's loaded flag. Dismissing and confirming both reset it
        // to false, so the dialog hides in either case.
        AnimatedVisibility(visible = createFlipViewModel.loaded) {
            val resendText = stringResource(R.string.verify_email_resend_email_button)
            val cancelText = stringResource(R.string.cancel_button)
            ConfirmationDialog(
                onDismissRequest = { createFlipViewModel.loaded = false },
                confirmText = resendText,
                onConfirmClick = {
                    createFlipViewModel.loaded = false
                    createFlipViewModel.resendEmailVerification()
                },
                dismissText = cancelText,
                text = {
                    Text(
                        stringResource(
                            R.string.confirm_email_follow_up_completion_alert_message,
                            createFlipViewModel.emailCurrentUserProvider.invoke() ?: ""
                        )
                    )
                }
            )
        }
    }

    /**
     * Launches the camera with a new image URI that the view model keeps until the result arrives.
     */
    private fun startCameraAction() {
        // If no temporary URI can be created, the camera is not launched at all.
        createFlipViewModel.createTempImageUri(activity)?.let {
            createFlipViewModel.imageUri = it
            cameraPhotoLauncher.launch(it)
        }
    }

    private fun startGalleryAction() {
        // The MIME filter limits the system picker to images.
        galleryLauncher.launch("image/*")
    }

    override val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            // Runs on every start, including when the activity returns from the login screen, so
            // the user data shown stays current.
            createFlipViewModel.syncCurrentUser()
        }
    }

    @Composable
    fun SelectFlipContent(
        isAddingCaption: Boolean,
        canChangeContent: Boolean,
        isPosting: Boolean,
        onBackPressed: () -> Unit
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // The status object drives CreateFlipScreen. Mention suggestions start as an empty list
        // until the flow emits.
        val status by createFlipViewModel.composeState.collectAsState()
        val mentionSuggestions by mentionsViewModel.mentions.collectAsState(initial = emptyList())
        val mentionState = mentionsViewModel.mentionsStringState.value
        CreateFlipScreen(
            status,
            createFlipViewModel.targetServiceId,
            isAddingCaption,
            mentionsViewModel.isFlipboardService,
            createFlipViewModel.avatarUrl(ServiceType.flipboard.name),
            createFlipViewModel.currentUserName(),
            mentionSuggestions,
            canChangeContent,
            isPosting,
            {
                // The placeholder lambda gives caption-specific text in caption mode, names the
                // target service when it is not Flipboard, and otherwise returns null.
                if (isAddingCaption) {
                    activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
                } else if (createFlipViewModel.targetServiceId != ServiceType.flipboard.name) {
                    activity.getString(R.string.social_action_post_on_service_format, FlipboardManager.instance.getServiceById(createFlipViewModel.targetServiceId).name)
                } else {
                    null
                }
            },
            mentionsViewModel.textFieldValueState.value,
            mentionState,
            {
                // The view model is notified of the edit, and the same value is returned unchanged
                // to the text field.
                mentionsViewModel.onMentionInputTextUpdated(it)
                it
            },
            { mention -> mentionsViewModel.selectMention(mention) },
            {
                // Suggestions are dismissed only when the current mention text can no longer be
                // searched.
                if (!mentionState.isSearchable()) {
                    mentionsViewModel.dismissSuggestions()
                }
            },
            ::startGalleryAction,
            ::startCameraAction,
            createFlipViewModel::showSelectUrl,
            onBackPressed,
            createFlipViewModel::clearStatus,
            {
                // In content mode the primary action submits the flip straight to the selected
                // magazine. In caption mode it hides the keyboard, moves on to magazine selection,
                // and drops suggestions if the mention search text is blank.
                if (!isAddingCaption) {
                    createFlipViewModel.submitFlip(
                        magazinePickerViewModel.selectedMagazine.value,
                        mentionState,
                        magazinePickerViewModel.myMagazines.value,
                        magazinePickerViewModel.contributorMagazines.value,
                        ::onComplete
                    )
                } else {
                    keyboardController?.hide()
                    createFlipViewModel.showMagazines()
                    if (mentionState.searchText.isBlank()) {
                        mentionsViewModel.dismissSuggestions()
                    }
                }
            }
        )
    }

    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        // Selected ids and the sorted list are collected as state, so any search or sort change
        // re-renders the picker.
        val selectedMagazineIds by magazinePickerViewModel.selectedMagazineIds.collectAsState()
        val magazines by magazinePickerViewModel.sortedMagazines.collectAsState()
        val mentionState = mentionsViewModel.mentionsStringState.value
        SelectMagazinesScreen(
            magazinePickerViewModel.magazineSortType,
            selectedMagazineIds,
            magazines,
            createFlipViewModel.currentUserName(),
            createFlipViewModel.avatarUrl(ServiceType.flipboard.name),
            mentionState,
            magazinePickerViewModel::updateSearch,
            magazinePickerViewModel::changeMagazineSortType,
            { selectedMagazine: Magazine ->
                val magazineId = selectedMagazine.remoteid
                // Choosing an enabled magazine selects it in both view models and submits
                // immediately. A disabled one is handed to onMagazineChosen instead.
                if (createFlipViewModel.isMagazineEnabled(selectedMagazine)) {
                    magazinePickerViewModel.selectMagazine(magazineId)
                    createFlipViewModel.selectMagazines(listOf(magazineId))
                    createFlipViewModel.submitFlip(
                        selectedMagazine,
                        mentionsViewModel.mentionsStringState.value,
                        magazinePickerViewModel.myMagazines.value,
                        magazinePickerViewModel.contributorMagazines.value,
                        ::onComplete
                    )
                } else {
                    createFlipViewModel.onMagazineChosen(selectedMagazine)
                }
            },
            {
                // Signed-out users have to log in before a new magazine can be created.
                if (FlipboardManager.instance.user.isAnonymous()) {
                    // Magazine creation starts only when login succeeds. A failed or cancelled
                    // login leaves the user on the picker.
                    AccountLoginActivity.launchForResult(
                        activity,
                        createFlipViewModel.navFrom,
                        null,
                        onResult = { loginResult ->
                            if (loginResult.isSuccess) {
                                launchComposeIntent()
                            }
                        }
                    )
                } else {
                    launchComposeIntent()
                }
            },
            { createFlipViewModel.showAddCaption() },
            { mentionsViewModel.clear() },
            onBackPressed
        )
        // Composed on every pass, but it only appears while the loaded flag is true.
        showResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        // Both the entered URL and back navigation are handled by the view model and the shared
        // back logic.
        UrlEntryScreen(createFlipViewModel::onUrlEntered, onBackPressed)
    }

    companion object {

        /**
         * Decides whether a shared URI may be read as media. For content URIs, the provider behind
         * the authority must not belong to this app. If no provider resolves, the null package
         * name differs from ours, so the result is true.
         */
        private fun isSharableUri(context: Context, uri: Uri): Boolean {
            return when (uri.scheme?.lowercase()) {
                ContentResolver.SCHEME_CONTENT -> {
                    val authority = uri.authority ?: return false
                    context.packageManager.resolveContentProvider(authority, 0)?.packageName != context.packageName
                }
                // For file or scheme-less URIs, canonicalPath resolves "..", so the path cannot
                // escape the check. Appending the separator stops a sibling directory from
                // matching. For example, with dataDir "/data/user/0/pkg", the path
                // "/data/user/0/pkg2/a.jpg" does not start with "/data/user/0/pkg/" and is
                // allowed. Any exception during this yields false.
                null, ContentResolver.SCHEME_FILE -> runCatching {
                    val path = uri.path ?: return false
                    val canonical = File(path).canonicalPath
                    val dataDir = File(context.applicationInfo.dataDir).canonicalPath
                    canonical != dataDir && !canonical.startsWith(dataDir + File.separator)
                }.getOrDefault(false)
                else -> true
            }
        }

        fun fromIntent(activity: FlipboardActivity, intent: Intent): ItemFlipPresenter? {
            // isNewComposeItem marks an empty compose started from inside the app, which is valid
            // even when no content is supplied.
            val isNewComposeItem = intent.getBooleanExtra("isNewComposeItem", false)
            val reflipReferenceLink = intent.getStringExtra("referenceLink")
            // A stream URI is present for shares of images or files from other apps.
            val readerUri: Uri? = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            val readerImageUrl = readerUri?.toString()

            val extraText = intent.getStringExtra(Intent.EXTRA_TEXT)

            // Share links wrap the real article url in a query parameter.
            var brokenReflipReferUrl: String? = null
            // The first web URL in the trimmed text is taken. Only http and https survive
            // toHttpUrlOrNull. For example, "see example.com/a" matches "example.com/a", but
            // parsing returns null, so url ends up null.
            val url = extraText?.run {
                val sharedUrl = Patterns.WEB_URL.matcher(trim()).let { if (it.find()) it.group() else null }
                val httpUrl = sharedUrl?.toHttpUrlOrNull()
                // For a share.flipboard.com link under the share path prefix, the whole share link
                // is kept for the caption and the wrapped url query parameter becomes the item.
                // That parameter is null when absent.
                if (httpUrl?.host == "share.flipboard.com" && httpUrl.encodedPath.startsWith(activity.getString(R.string.share_link_path_prefix))) {
                    brokenReflipReferUrl = httpUrl.toString()
                    httpUrl.queryParameter("url")
                } else httpUrl?.toString()
            }
            // With no compose flag, reference link, stream or URL, there is nothing to flip. A
            // generic error toast is shown and null is returned.
            if (!isNewComposeItem && reflipReferenceLink == null && readerImageUrl == null && url == null) {
                Toast.makeText(activity, activity.getString(R.string.flip_error_generic), Toast.LENGTH_SHORT).show()
                return null
            }
            // An image is chosen only when there is a stream and the intent's MIME type starts
            // with "image". A found URL becomes a "post". Otherwise the caller-supplied itemType
            // and referenceLink are used, as in reflips.
            val (initialItemType, itemSource) = if (readerImageUrl != null && intent.type?.startsWith("image") == true) {
                "image" to readerImageUrl
            } else if (url != null) {
                "post" to url
            } else {
                intent.getStringExtra("itemType") to intent.getStringExtra("referenceLink")
            }

            val navFrom = intent.getNavFromExtra()
            // A missing navFrom means the flow was started by another app. That is tracked once
            // here and stored as "other_app" below.
            if (navFrom == null) {
                ItemTracker.createFlipEvent(null, "other_app").submit()
            }

            return ItemFlipPresenter(activity).apply {
                createFlipViewModel.section = intent.getSectionExtra()
                createFlipViewModel.feedItem = intent.getItemExtra()
                createFlipViewModel.navFrom = navFrom ?: "other_app"
                createFlipViewModel.fromFeed = intent.getBooleanExtra("isPromotedItem", false)
                // The share link found above takes precedence over any referUrl extra.
                createFlipViewModel.caption = brokenReflipReferUrl ?: intent.getStringExtra("referUrl")

                // Content is loaded only from network URLs or URIs that pass isSharableUri.
                // uploading is set before either path starts.
                if (itemSource != null && (URLUtil.isNetworkUrl(itemSource) || isSharableUri(activity, Uri.parse(itemSource)))) {
                    createFlipViewModel.uploading = true
                    // Local URIs are uploaded as non-camera media. Network URLs are submitted with
                    // the reflip metadata extras, and dateCreated falls back to Long.MIN_VALUE
                    // when the extra is missing.
                    if (!URLUtil.isNetworkUrl(itemSource)) {
                        attachMedia(Uri.parse(itemSource))
                    } else {
                        createFlipViewModel.submitContent(
                            url = itemSource,
                            title = intent.getStringExtra("itemTitle"),
                            item = intent.getStringExtra("itemSocialId"),
                            caption = intent.getStringExtra("itemAttributionName"),
                            author = intent.getStringExtra("flipAttributionName"),
                            authorAvatar = intent.getStringExtra("flipAttributionAvatar"),
                            mime = initialItemType,
                            image = intent.getStringExtra("itemThumbnail"),
                            text = intent.getStringExtra("itemText"),
                            service = intent.getStringExtra("itemService"),
                            timestamp = intent.getLongExtra("dateCreated", Long.MIN_VALUE),
                        )
                    }
                }

                val preselectedMagazineId = intent.getStringExtra("selectedMagazineId")
                // The preselected id may be null. It is passed to the picker as-is, while
                // listOfNotNull below turns it into an empty selection list.
                magazinePickerViewModel.selectMagazine(preselectedMagazineId)

                // Without a target service extra, the flow targets Flipboard. The same id
                // configures mention lookup.
                val targetServiceId = intent.getStringExtra("targetServiceId") ?: ServiceType.flipboard.name
                createFlipViewModel.targetServiceId = targetServiceId
                createFlipViewModel.selectMagazines(listOfNotNull(preselectedMagazineId))

                mentionsViewModel.initMentions(targetServiceId)
            }
        }

        fun newComposeIntent(context: Context, fromSection: Section, navFrom: String): Intent {
            // Sets isNewComposeItem so fromIntent accepts the intent without content. The target
            // service and preselected magazine both come from the section.
            return ComposeBridgeActivity.createIntent(context, ComposePresenterType.ItemFlip).apply {
                putSectionExtra(fromSection)
                putNavFromExtra(navFrom)
                putExtra("isNewComposeItem", true)
                putExtra("targetServiceId", fromSection.service)
                putExtra("selectedMagazineId", fromSection.getRemoteId())
            }
        }

        fun reflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isPromotedItem: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            preselectedMagazineId: String?,
            itemThumbnail: String?,
            itemTitle: String?,
            flipAttributionAvatar: String?,
            flipAttributionName: String?,
            itemAttributionName: String?,
            itemType: String?,
            itemText: String?,
            itemSocialId: String?,
            service: String?,
            dateCreated: Long,
            navFrom: String
        ): Intent {
            // Each extra key here matches the key fromIntent reads. service is stored as
            // "itemService", and referenceLink doubles as the item source when there is no stream
            // or URL.
            return ComposeBridgeActivity.createIntent(context, ComposePresenterType.ItemFlip).apply {
                putSectionExtra(fromSection)
                putItemExtra(reflipItem)
                putNavFromExtra(navFrom)
                putExtra("isPromotedItem", isPromotedItem)
                putExtra("targetServiceId", targetServiceId)
                putExtra("selectedMagazineId", preselectedMagazineId)
                putExtra("referenceLink", referenceLink)
                putExtra("itemThumbnail", itemThumbnail)
                putExtra("itemTitle", itemTitle)
                putExtra("flipAttributionAvatar", flipAttributionAvatar)
                putExtra("flipAttributionName", flipAttributionName)
                putExtra("itemAttributionName", itemAttributionName)
                putExtra("itemType", itemType)
                putExtra("itemText", itemText)
                putExtra("itemSocialId", itemSocialId)
                putExtra("itemService", service)
                putExtra("dateCreated", dateCreated)
            }
        }

        fun urlShareIntent(
            context: Context,
            url: String,
            fromSection: Section?,
            navFrom: String,
            referUrl: String?,
        ): Intent {
            // Builds the same shape as a text share from another app, so the URL goes through the
            // same extraction and share-link unwrapping. referUrl becomes the caption unless a
            // share link replaces it.
            return ComposeBridgeActivity.createIntent(context, ComposePresenterType.ItemFlip).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra("referUrl", referUrl)
                putSectionExtra(fromSection)
                putNavFromExtra(navFrom)
            }
        }
    }
}
