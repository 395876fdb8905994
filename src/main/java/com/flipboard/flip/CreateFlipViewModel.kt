/*
 * Runs a screen that flips content into magazines or posts it to another service. The current
 * screen step lives in step. The content being flipped lives in composeState, which starts at
 * Processing and moves through Fetching or Uploading to a selected, uploaded, error or
 * existing-item status as websiteSelected, uploadImage, submitContent and clearStatus emit into
 * it. An image upload first turns the picked image into a temp file, then reserves a URL and
 * uploads to it. Submitting sets submitting, calls flapService.flip once per magazine id (or once
 * for another service), then on the main thread records usage events and reports the first flipped
 * magazine's title and any error.
 */
package com.flipboard.flip

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.ComponentRegistry
import coil.drawable.ScaleDrawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Scale
import androidx.core.text.HtmlCompat
import com.flipboard.networking.NetworkResult
import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.FlipResult
import com.flipboard.networking.flap.data.FlusResult
import flipboard.app.ErrorReporter
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.core.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import com.flipboard.networking.NetworkResult.NetworkError
import com.flipboard.networking.NetworkResult.NetworkSuccess
import mention.ServiceType
import mentions.MentionsString
import ui.util.DateParser
import ui.util.PaletteUtil
import usage.ItemTracker
import util.CollectionUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Flips into magazines: the item, page or image the flip is about ([composeState]: fetched,
 * uploaded or given), the step the user is at, and the flips themselves with their usage events.
 */
@Suppress("LongParameterList")
class CreateFlipViewModel(
    private val flapService: FlapService,
    val currentUserName: () -> String,
    private val getAvatarUrl: (String) -> String?,
    private val userRepository: UserRepository,
    private val getEmailCurrentUser: () -> String?,
    private val isCurrentUserEmailVerified: () -> Boolean,
) : ViewModel() {

    /**
     * Hands out the injected lambda itself, so each read returns the same function rather than a
     * looked-up URL.
     */
    val avatarUrl: (String) -> String?
        get() = getAvatarUrl

    /**
     * Emits the current compose step.
     */
    val step = MutableStateFlow(ComposeStep.SelectMagazines)
    /**
     * Set to true synchronously by submitFlip and createMagazine before their IO coroutine starts,
     * and reset to false at the end of that coroutine. While it is true, goBack refuses to
     * navigate.
     */
    val submitting = MutableStateFlow(false)
    /**
     * Shared by every content path; clearStatus puts it back to Processing.
     */
    val composeState = MutableStateFlow<FlipStatus>(FlipStatus.Processing)
    /**
     * Set only by onContentSelected and never cleared in this class. While it is true, goBack at
     * the SelectContent step returns true instead of stepping back to SelectMagazines.
     */
    var busy by mutableStateOf(false)
    /**
     * Within this class it is only read, through hasInitialItem.
     */
    var uploading by mutableStateOf(false)
    /** Whether the dialog offering to resend the verification email shows (after a flip that needs one). */
    var loaded by mutableStateOf(false)

    /**
     * Sent as the promoted flag of every flip usage event.
     */
    var fromFeed = false
    var caption: String? = null
    /** The service the flip goes to: flipboard for a magazine, or another service to post on. */
    var targetServiceId: String? = null
    /**
     * Its type and id go into each flip usage event; when it is null, those values are null.
     */
    var feedItem: FeedItem? = null
    /**
     * clearStatus resets this to null.
     */
    var imageUri: Uri? = null
    /**
     * Its sectionId is copied into the ExistingStatus or ExistingArticle that
     * existingArticleSelected emits.
     */
    var section: Section? = null
    /**
     * Remote ids flipped into when the target is flipboard. selectMagazines replaces the whole
     * list, and onContentSelected replaces it with a single id.
     */
    private var magazineIds: List<String> = emptyList()
    /**
     * Passed to ItemTracker.createFlipEvent for each flip event; it stays "unknown" unless a
     * caller assigns it.
     */
    var navFrom: String = "unknown"

    /**
     * Exposes the injected function unchanged, so callers invoke it to read the email at that
     * moment.
     */
    val emailCurrentUserProvider: () -> String?
        get() = getEmailCurrentUser

    /**
     * Gives callers the same repository instance that supplies userId for every flip call here.
     */
    val userRepositoryProvider: UserRepository
        get() = userRepository

    /**
     * Each invocation re-evaluates the injected check instead of caching a result.
     */
    val currentUserEmailVerified: () -> Boolean
        get() = isCurrentUserEmailVerified

    /**
     * Runs on viewModelScope, whose default dispatcher is the main thread. A sync is requested
     * only while the verification check returns false; once it returns true, isMagazineAllowed
     * admits magazines that require a verified email.
     */
    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) userRepository.sync()
        }
    }

    /**
     * Collapses both a network error and an ok=false response into null, so callers only need to
     * handle a single failure value.
     */
    private suspend fun reserveUrl(): String? {
        return when (val reserveUrlResponse = flapService.reserveUrl()) {
            is NetworkError -> null
            is NetworkSuccess -> if (reserveUrlResponse.data.ok) {
                reserveUrlResponse.data.value
            } else {
                null
            }
        }
    }

    /**
     * Streams the file as the request body with the given MIME type, sending width, height and the
     * reserved URL alongside it. Failures map to null the same way as in reserveUrl.
     */
    private suspend fun uploadImage(imageFile: File, mimeType: String, imageWidth: Int, imageHeight: Int, reservedUrl: String?): String? {
        val body = imageFile.asRequestBody(mimeType.toMediaType())

        return when (val uploadImageResponse = flapService.uploadImage(imageWidth, imageHeight, reservedUrl, body)) {
            is NetworkError -> null
            is NetworkSuccess -> if (uploadImageResponse.data.ok) {
                uploadImageResponse.data.value
            } else {
                null
            }
        }
    }

    /**
     * Runs on IO and emits Uploading first. onComplete runs on the main thread only when the
     * upload fails: with the thrown error, or with null when some step produced nothing. On
     * success onComplete is not called, and the result arrives as UploadedImage in composeState.
     * After a failure, composeState is left at Uploading.
     */
    fun uploadImage(context: Context, imageUri: Uri, delayFirst: Boolean, onComplete: (Throwable?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            composeState.emit(FlipStatus.Uploading)
            // An optional two-second wait before resizing starts.
            if (delayFirst) delay(2_000)
            var throwable: Throwable? = null
            var uploadSuccess = false
            try {
                // Destructures through the data class component functions in declared order:
                // drawable, file, MIME type.
                val (
                    drawable,
                    imageFile,
                    mimeType
                ) = resizeImage(context, imageUri)

                // resizeImage returns an all-null result on failure, and a null file when its temp
                // file could not be created; either case skips the upload and leads to
                // onComplete(null).
                if (imageFile != null && mimeType != null && drawable != null) {
                    val reservedUrl = reserveUrl()
                    // A null or empty reserved URL ends the attempt without an exception, so
                    // uploadSuccess stays false.
                    if (reservedUrl?.isNotEmpty() == true) {
                        // The sizes come from the drawable Coil decoded, which was requested to
                        // fit within 1024 by 1024. For the copied-bytes path of resizeImage, they
                        // can therefore differ from the uploaded file's own dimensions.
                        val assetUrl = uploadImage(imageFile, mimeType, drawable.intrinsicWidth, drawable.intrinsicHeight, reservedUrl)
                        if (assetUrl != null) {
                            composeState.emit(FlipStatus.UploadedImage(assetUrl, drawable))
                            uploadSuccess = true
                        }
                    }
                }
            } catch (t: Throwable) {
                throwable = t
            }
            // A val snapshot gives the launched lambda a stable value that was already
            // null-checked.
            val error = throwable
            if (error != null) {
                // Child coroutine on Main, because the callback usually touches UI while this work
                // runs on IO.
                launch(Dispatchers.Main) {
                    onComplete(error)
                }
            } else if (!uploadSuccess) {
                launch(Dispatchers.Main) {
                    onComplete(null)
                }
            }
        }
    }

    /**
     * Checks to see if the [Context] can access hardware.
     * @param context
     * *
     * @return `true` if the device has at least 1 camera, otherwise `false`.
     */
    fun hasCamera(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Runs on IO and emits Fetching before the request. A website is selected only when flus is
     * ok, has a URL, and the flip map holds an entry under that URL which decodes to a FlipResult
     * with a non-blank url. Every other outcome, including a network error, emits FetchingError
     * instead.
     */
    fun websiteSelected(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            var selected = false
            composeState.emit(FlipStatus.Fetching)
            var flus: FlusResult?
            var fetchResponse = flapService.fetch(url)
            if (fetchResponse is NetworkSuccess) {
                with(fetchResponse.data) {
                    flus = this.flus
                    val flusUrl = flus?.getUrl()

                    if (flus?.getOk() == true && flusUrl != null && this.flip?.containsKey(flusUrl) == true) {
                        this.flip?.getValue(flusUrl)?.let { flipObject ->
                            val flip = try {
                                // The shared json ignores unknown keys. A decode failure is
                                // reported together with the raw element and treated as having no
                                // result.
                                json.decodeFromJsonElement(FlipResult.serializer(), flipObject)
                            } catch (e: SerializationException) {
                                ErrorReporter.report(e, flipObject.toString())
                                null
                            }

                            flip?.let { flipResult ->
                                val link = flipResult.url
                                if (!link.isNullOrBlank()) {
                                    selected = true
                                    // Text fields are HTML-decoded, the image is the preferred
                                    // version of the first image only, and the timestamp is parsed
                                    // from articleDate.
                                    composeState.emit(
                                        FlipStatus.SelectedWebsite(
                                            link = link,
                                            title = flipResult.title?.decodeFromHtml(),
                                            description = flipResult.description?.decodeFromHtml(),
                                            by = flipResult.author?.decodeFromHtml(),
                                            image = flipResult.images?.firstOrNull()?.getPreferredImage()?.url,
                                            publisher = flipResult.publisherName?.decodeFromHtml(),
                                            publisherIcon = flipResult.publisherAvatar?.decodeFromHtml(),
                                            timestamp = DateParser.parseEpochMillis(flipResult.articleDate?.date),
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            if (!selected) {
                // Shows the parsed host, or the literal "URL" when toHttpUrlOrNull cannot parse
                // the string, for example one without an http or https scheme.
                composeState.emit(FlipStatus.FetchingError(url.toHttpUrlOrNull()?.host ?: "URL"))
            }
        }
    }

    fun submitContent(
        url: String,
        title: String?,
        item: String?,
        caption: String?,
        author: String?,
        authorAvatar: String?,
        mime: String?,
        image: String?,
        text: String?,
        service: String?,
        timestamp: Long,
    ) {
        // For example, mime "image" with service "twitter" gives false, while mime "status" with a
        // null service gives true, because null differs from the twitter name.
        val isExistingItem = (mime == "status" || mime == "image") && (service != ServiceType.twitter.name)
        // Uses the given data directly when it is an existing item, when an item id is present, or
        // when there is no URL to fetch; only a non-empty URL with none of these goes on to a
        // fetch.
        if (isExistingItem || item != null || url.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                flipExistingArticle(
                    existingItem = isExistingItem,
                    mime = mime,
                    url = url,
                    image = image,
                    author = author,
                    authorAvatar = authorAvatar,
                    caption = caption,
                    title = title,
                    text = text,
                    timestamp = timestamp,
                    service = service,
                    item = item,
                )
            }
        } else {
            websiteSelected(url) // fetch and compose from there
        }
    }

    /**
     * Runs on IO after submitting is set. The new magazine is found by remote id in the list
     * getAllMagazines returns, and a null id is passed on as an empty string. The ExistingItem id
     * from composeState goes in as caption, and the Draft text (or "") as commentary.
     */
    fun createMagazine(
        newMagazineRemoteId: String?,
        inputMentionsString: MentionsString,
        getAllMagazines: suspend () -> List<Magazine>,
        onComplete: (String?, Throwable?) -> Unit,
    ) {
        submitting.value = true
        viewModelScope.launch(Dispatchers.IO) {
            flipItemIntoNewMagazine(
                item = inputMentionsString,
                magazinesFn = getAllMagazines,
                caption = (composeState.value as? FlipStatus.ExistingItem)?.id,
                commentary = (composeState.value as? FlipStatus.Draft)?.text ?: "",
                newMagazineId = newMagazineRemoteId.orEmpty(),
                onSuccess = onComplete,
            )
        }
    }

    /**
     * Public entry point to the same verification rule that onMagazineChosen uses.
     */
    fun isMagazineEnabled(magazine: Magazine): Boolean {
        return isMagazineAllowed(magazine)
    }

    private fun isMagazineAllowed(magazine: Magazine): Boolean {
        // A magazine that needs a verified email is allowed only when the current user's check
        // returns true.
        return !magazine.requiresVerifiedEmail || isCurrentUserEmailVerified()
    }

    /**
     * Checks whether the flow can continue from the content step.
     */
    fun canContinue(mentionsString: MentionsString): Boolean {
        // Text made only of whitespace counts as no input.
        val hasInput = !mentionsString.text.isBlank()
        // A Draft that is not being submitted can always continue, even with blank text. Otherwise
        // input is required and the status must not be Submitting or Uploading. For example,
        // Processing with text "hi" gives true, and Uploading with the same text gives false.
        return if (!submitting.value && composeState.value is FlipStatus.Draft) {
            true
        } else {
            hasInput && composeState.value !is FlipStatus.Submitting && composeState.value !is FlipStatus.Uploading
        }
    }

    /**
     * A null item is ignored. Otherwise the item becomes the only magazine id, and busy makes back
     * from SelectContent return true.
     */
    fun onContentSelected(item: String?) {
        if (item != null) {
            busy = true
            step.value = ComposeStep.SelectContent
            magazineIds = listOf(item)
        }
    }

    fun clearStatus() {
        // The reset runs on IO, so imageUri is cleared off the main thread just before Processing
        // is emitted.
        viewModelScope.launch(Dispatchers.IO) {
            imageUri = null
            composeState.emit(FlipStatus.Processing)
        }
    }

    /**
     * Creates a temporary image file that can be used to create a [Uri].
     * @param context The [Context] needed to create a temporary image file.
     * *
     * @return A [Uri] pointing to the temporary image file, or `null` if file(s) option fails.
     */
    fun createTempImageUri(context: Context): Uri? {
        // Deletes earlier temp_image_ files left by previous calls. It returns null when the app's
        // external pictures directory is unavailable.
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.also {
            it.listFiles { _, name -> name.startsWith("temp_image_") }?.forEach(File::delete)
        } ?: return null

        // Millisecond precision with Locale.US digits. createTempFile also adds its own random
        // part after the prefix, so names do not collide.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        val tempFile = try {
            val prefix = "temp_image_${timestamp}_"
            val suffix = ".jpg"
            File.createTempFile(prefix, suffix, picturesDir)
        } catch (e: IOException) {
            null
        }

        // Files that outlive the process are also removed by the sweep at the start of the next
        // call.
        tempFile?.deleteOnExit()

        return tempFile?.let { tempImageFile ->
            val authority = context.resources.getString(R.string.share_file_provider_authorities)
            FileProvider.getUriForFile(context, authority, tempImageFile)
        }
    }

    /**
     * Same pattern as createMagazine, but it resolves magazineIds against the given lists, or
     * posts to targetServiceId, inside onSubmitContentForFlip.
     */
    fun submitFlip(
        magazine: Magazine?,
        inputMentionsString: MentionsString,
        myMagazineItems: List<Magazine>,
        contributorMagazineItems: List<Magazine>,
        onComplete: (String?, Throwable?) -> Unit,
    ) {
        submitting.value = true
        viewModelScope.launch(Dispatchers.IO) {
            onSubmitContentForFlip(
                inputMentionsString,
                (composeState.value as? FlipStatus.ExistingItem)?.id,
                (composeState.value as? FlipStatus.Draft)?.text ?: "",
                magazine,
                myMagazineItems,
                contributorMagazineItems,
                onComplete,
            )
        }
    }

    /**
     * The fetch runs asynchronously, so the step changes to SelectContent before its result
     * reaches composeState.
     */
    fun onUrlEntered(url: String) {
        websiteSelected(url)
        step.value = ComposeStep.SelectContent
    }

    fun resendEmailVerification() {
        viewModelScope.launch {
            // The response is not inspected; failures are ignored.
            flapService.resendVerification()
        }
    }

    fun onMagazineChosen(magazine: Magazine) {
        // Magazines that pass isMagazineAllowed leave the flag as it is; this method never sets it
        // back to false.
        if (!isMagazineAllowed(magazine)) loaded = true
    }

    /**
     * Returns true when the caller should leave the screen (at SelectMagazines, or at
     * SelectContent while busy). Returns false when it moved to another step itself, or while a
     * submission is running.
     */
    fun goBack(): Boolean {
        if (submitting.value) return false
        when (step.value) {
            ComposeStep.SelectMagazines -> {
                return true
            }
            ComposeStep.SelectContent -> {
                if (busy) {
                    return true
                } else {
                    step.value = ComposeStep.SelectMagazines
                }
            }
            ComposeStep.SelectUrl -> step.value = ComposeStep.SelectContent
            ComposeStep.AddCaption -> step.value = ComposeStep.SelectMagazines
        }
        return false
    }

    fun showAddCaption() {
        step.value = ComposeStep.AddCaption
    }

    fun showMagazines() {
        step.value = ComposeStep.SelectMagazines
    }

    fun showSelectUrl() {
        step.value = ComposeStep.SelectUrl
    }

    /**
     * Replaces the whole list rather than adding to it.
     */
    fun selectMagazines(magazineIds: List<String>) {
        this.magazineIds = magazineIds
    }

    /**
     * Called on Main after a submission. For each successfully flipped magazine, it reloads the
     * user's section for it when one exists and submits one flip usage event. The success flag
     * reflects the whole submission: with two magazines where only the second fails, the first
     * magazine's event still reports success false. number_items is the mention count.
     */
    private fun submitToMagazines(magazines: List<Magazine>, failed: Boolean, numValidItems: Int) {
        for (magazine in magazines) {
            val magSection = FlipboardManager.instance.user.getSectionById(magazine.remoteid)
            if (magSection != null) {
                SectionLoader.load(magSection, true, false)
            }
            ItemTracker.createFlipEvent(feedItem?.type, navFrom)
                .set(UsageEvent.CommonEventData.item_id, feedItem?.id)
                .set(UsageEvent.CommonEventData.type, if (!magazine.isMagazineVisible) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                .set(UsageEvent.CommonEventData.promoted, fromFeed)
                .set(UsageEvent.CommonEventData.success, !failed)
                .set(UsageEvent.CommonEventData.number_items, numValidItems)
                .submit(true)
        }
    }

    /**
     * All fields default to null, which the upload path treats as failure.
     */
    private data class ResizeImageResult(
        val drawable: Drawable? = null,
        val imageFile: File? = null,
        val mimeType: String? = null,
    )

    /**
     * Bitmap drawables are re-encoded as JPEG at quality 100 into a temp file, so the resized
     * pixels are what gets uploaded. Any other drawable keeps the original bytes, copied through
     * the content resolver together with its reported MIME type.
     */
    private suspend fun resizeImage(context: Context, uri: Uri): ResizeImageResult {
        val drawable = loadDrawable(context, uri) ?: return ResizeImageResult()
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap ?: return ResizeImageResult()
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            val tempFile = CollectionUtil.createTempFile(context, "jpg")
            tempFile?.let { FileOutputStream(it).use { out -> stream.writeTo(out) } }
            return ResizeImageResult(drawable, tempFile, "image/jpeg")
        }

        /**
         * Unwraps Coil's ScaleDrawable so the intrinsic size read later comes from the image
         * itself.
         */
        val loadedDrawable = if (drawable is ScaleDrawable) {
            drawable.child
        } else {
            drawable
        }

        val mimeType = context.contentResolver.getType(uri)
        /**
         * Maps the MIME type to a file extension; an unknown or missing type falls back to "tmp".
         */
        val extension = mimeType?.run { MimeTypeMap.getSingleton().getExtensionFromMimeType(this) }
        val tempFile = CollectionUtil.createTempFile(context, extension ?: "tmp")

        /**
         * A null stream from the resolver leads to the empty result after this block.
         */
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            tempFile?.let { FileOutputStream(it).use { out -> inputStream.copyTo(out) } }
            return ResizeImageResult(loadedDrawable, tempFile, mimeType)
        }
        return ResizeImageResult()
    }

    /**
     * A CancellationException gets exactly one retry after two seconds, and anything thrown by
     * that retry propagates to the caller's catch. Any other error on the first attempt returns
     * null.
     */
    private suspend fun loadDrawable(context: Context, uri: Uri): Drawable? {
        return try {
            val imageRequest = buildImageRequest(context, uri)

            buildImageLoader(context).execute(imageRequest).drawable
        } catch (e: CancellationException) {
            delay(2_000)
            val imageRequest = buildImageRequest(context, uri)
            buildImageLoader(context).execute(imageRequest).drawable
        } catch (e: Throwable) {
            null
        }
    }

    private fun buildImageLoader(context: Context): ImageLoader {
        // Each call builds a fresh loader, with the platform decoder added through the PaletteUtil
        // extension.
        val componentRegistry = ComponentRegistry.Builder().also { with(PaletteUtil) { it.addPlatformDecoder() } }.build()
        return ImageLoader.Builder(context).components(componentRegistry).build()
    }

    private fun buildImageRequest(context: Context, uri: Uri): ImageRequest {
        // Requests a decode that fits within 1024 by 1024 pixels and keeps the aspect ratio.
        return ImageRequest.Builder(context)
            .data(uri)
            .size(1_024)
            .scale(Scale.FIT)
            .build()
    }

    /**
     * Image or status content becomes ExistingStatus, with a flag that is true only for type
     * "image" (so "status" gives false). Anything else becomes ExistingArticle. Either status
     * carries the current section id.
     */
    private suspend fun existingArticleSelected(
        isImage: Boolean,
        type: String,
        itemId: String,
        userId: String,
        caption: String,
        commentary: String,
        feedUrl: String,
        pubDate: String,
        timestamp: Long,
        title: String,
        url: String,
    ) =
        if (isImage) {
            composeState.emit(
                FlipStatus.ExistingStatus(
                    itemId,
                    userId,
                    type == "image",
                    caption,
                    commentary,
                    feedUrl,
                    section?.sectionId,
                    pubDate,
                    timestamp
                )
            )
        } else {
            composeState.emit(
                FlipStatus.ExistingArticle(
                    itemId,
                    title,
                    url,
                    caption,
                    commentary,
                    feedUrl,
                    section?.sectionId,
                    pubDate,
                    timestamp
                )
            )
        }

    /**
     * Looks up the new magazine in the fresh list. If it is missing, the error is set and no flip
     * is sent; otherwise exactly one flip is sent, so result holds at most one magazine.
     */
    private suspend fun CoroutineScope.flipItemIntoNewMagazine(
        item: MentionsString,
        magazinesFn: suspend () -> List<Magazine>,
        caption: String?,
        commentary: String,
        newMagazineId: String,
        onSuccess: (String?, Throwable?) -> Unit,
    ) {

        var error: Throwable? = null
        val title = item.text
        // Each mention is sent as its own JSON string, and the count of these strings is what
        // submitToMagazines receives.
        val mentions = item.mentions.map { it.toString() }
        // Only magazines whose flip returned success are added, and only these get usage events.
        val result = ArrayList<Magazine>()
        val allMagazines = magazinesFn()
        val newMagazine = allMagazines.find {
            it.remoteid == newMagazineId
        }
        if (newMagazine === null) {
            error = NullPointerException("New magazine info was not found")
        } else {
            when (
                val resp = flapService.flip(
                    title,
                    caption,
                    newMagazine.remoteid,
                    commentary,
                    newMagazine.service,
                    userRepository.userId,
                    newMagazine.magazineTarget,
                    mentions
                )
            ) {
                is NetworkError -> {
                    error = resp.error
                }
                is NetworkSuccess -> {
                    if (resp.data.success) {
                        result.add(newMagazine)
                    } else {
                        error = RuntimeException("Flap returned false")
                    }
                }
            }
        }
        // Events and the callback run on Main. The title is null when the magazine was not found,
        // and the error is null on success.
        launch(Dispatchers.Main) {
            submitToMagazines(result, error != null, mentions.size)
            onSuccess(newMagazine?.title, error)
        }
        // Reset on IO right after scheduling the main-thread work, so it can already be false
        // before the callback runs.
        submitting.value = false
    }

    private suspend fun CoroutineScope.onSubmitContentForFlip(
        item: MentionsString,
        caption: String?,
        commentary: String,
        selectedMagazine: Magazine?,
        allMyMagazines: List<Magazine>,
        suggestedMagazines: List<Magazine>,
        onSuccess: (String?, Throwable?) -> Unit,
    ) {
        // Each mention is sent as its own string, and their count goes into the usage events as
        // number_items.
        val mentions = item.mentions.map { it.toString() }
        val title = item.text
        var error: Throwable? = null
        val result = ArrayList<Magazine>()
        // A local copy keeps the value used for the when branch and for the later event check the
        // same.
        val target = targetServiceId
        when (target) {
            ServiceType.flipboard.name -> {
                // Flipboard posting
                magazineIds.forEach { magazineId ->
                    val magazine: Magazine? = if (selectedMagazine?.remoteid == magazineId) {
                        selectedMagazine
                    } else {
                        allMyMagazines.find {
                            it.remoteid == magazineId
                        } ?: suggestedMagazines.find {
                            it.remoteid == magazineId
                        }
                    }

                    if (magazine != null) {
                        when (
                            val resp = flapService.flip(
                                title,
                                caption,
                                magazine.remoteid,
                                commentary,
                                magazine.service,
                                userRepository.userId,
                                magazine.magazineTarget,
                                mentions
                            )
                        ) {
                            is NetworkError -> {
                                error = resp.error
                            }
                            is NetworkSuccess -> {
                                if (resp.data.success) {
                                    result.add(magazine)
                                } else {
                                    error = RuntimeException("Flap returned false")
                                }
                            }
                                    }
                    }
                }
            }
            // With no target, nothing is sent, and the callback receives (null, null).
            null -> {
            }
            else -> {
                // Another service is posted to without a magazine id or target; the service id
                // goes in the service slot, and no usage events follow.
                when (
                    val resp = flapService.flip(
                        title,
                        caption,
                        null,
                        commentary,
                        target,
                        userRepository.userId,
                        null,
                        mentions
                    )
                ) {
                    is NetworkError -> {
                        error = resp.error
                    }
                    is NetworkSuccess -> {
                        if (!resp.data.success) {
                            error = RuntimeException("Flap returned false")
                        }
                    }
                    }
            }
        }

        launch(Dispatchers.Main) {
            if (target == ServiceType.flipboard.name) {
                submitToMagazines(result, error != null, mentions.size)
            }
            // The callback gets the first successfully flipped magazine's title, which is null for
            // non-flipboard targets or when nothing succeeded.
            onSuccess(result.firstOrNull()?.title, error)
        }
        submitting.value = false
    }

    /** Takes an item given to the flip (an item of a feed, or a status or image) as the flip's content. */
    private suspend fun flipExistingArticle(
        existingItem: Boolean,
        mime: String?,
        url: String,
        image: String?,
        author: String?,
        authorAvatar: String?,
        caption: String?,
        title: String?,
        text: String?,
        timestamp: Long,
        service: String?,
        item: String?,
    ) {
        // Maps the given fields into existingArticleSelected: author becomes the user id, text the
        // commentary, and image (or url when image is null) the feed URL; pubDate is always empty.
        // For example, image null with url "u" gives feedUrl "u".
        existingArticleSelected(existingItem, mime.orEmpty(), item.orEmpty(), author.orEmpty(), caption.orEmpty(), text.orEmpty(), image ?: url,
            "", timestamp, title.orEmpty(), url)
    }

    /** Whether the flip was opened with its content (an item, a link or an image), which the user then cannot change. */
    fun hasInitialItem(): Boolean = uploading

    /**
     * goBack moves back from SelectUrl to SelectContent and from AddCaption to SelectMagazines;
     * the show methods jump directly to a step.
     */
    enum class ComposeStep {
        SelectMagazines,
        SelectContent,
        SelectUrl,
        AddCaption
    }
}

/**
 * One shared instance; unknown keys in a flip object are skipped rather than failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/** The text of an HTML fragment, its entities decoded. */
private fun String.decodeFromHtml(): String = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
