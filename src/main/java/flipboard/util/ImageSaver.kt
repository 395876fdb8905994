/*
 * Saves a feed item's image into the device's shared image collection and reports the outcome. The
 * entry point asks for storage permission. saveImage then logs a usage event, shows a progress
 * dialog and downloads the largest image URL. ImageWriter streams the response body into a new
 * MediaStore row, and the resulting Uri is delivered on the main thread to SaveNotifier and then
 * SaveCompleteHandler. Any failure reaches SaveErrorHandler, which offers a retry that restarts
 * saveImage, and the steps share the progress dialog only through its fragment tag "saving_image".
 */
package flipboard.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import okio.sink
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import dialogs.ProgressDialogFragment
import display.DisplayStyles
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.AttributionText
import flipboard.model.FeedItem
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.IOException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import notification.NotificationTemplate
import okhttp3.ResponseBody
import rxutil.LoggingSingleObserver
import flipboard.app.ErrorReporter
import util.CollectionUtil

object ImageSaver {
    /**
     * Within this object it is used only by ImageWriter for the success message; the failure paths
     * log through FlipLog.main instead.
     */
    val logger = FlipLog.create("imageSave")

    /**
     * Crops the bitmap to a centered square and scales it down to at most 512 pixels per side.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        var newWidth = bitmapWidth
        var cropHeight = bitmapHeight
        var cropX = 0
        var cropY = 0
        // The shorter side becomes the square's edge and the longer side is trimmed equally at
        // both ends, e.g. 1200x800 gives an 800x800 square starting at x=200, and 600x900 gives
        // 600x600 starting at y=150.
        if (bitmapWidth > bitmapHeight) {
            newWidth = bitmapHeight
            cropX = (bitmapWidth - bitmapHeight) / 2
        } else {
            cropHeight = bitmapWidth
            cropY = (bitmapHeight - bitmapWidth) / 2
        }

        val avatarMaxSize = 512.0f
        // A scale matrix is built only when the square edge exceeds 512, so the 800 edge above is
        // scaled by 512/800 = 0.64 to reach 512; smaller squares keep their size through a null
        // matrix.
        val matrix: Matrix?
        if (cropHeight > avatarMaxSize) {
            matrix = Matrix()
            val ratio = avatarMaxSize / cropHeight.toFloat()
            matrix.setScale(ratio, ratio)
        } else {
            matrix = null
        }

        // The final true asks for filtering when the matrix scales the cropped region.
        return Bitmap.createBitmap(bitmap, cropX, cropY, newWidth, cropHeight, matrix, true)
    }

    /**
     * Saves only when the storage write permission is granted. A refusal leaves a snackbar whose
     * action opens this app's system details page, where the user can grant the permission and
     * then try again.
     */
    @JvmStatic
    fun saveImageWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        act.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE")
            .doOnNext(Consumer { granted ->
                if (granted) {
                    saveImage(act, feedItem, section)
                } else {
                    val snackbar = Snackbar.make(act.contentView, R.string.save_image_permission_required, -2)
                    snackbar.setAction(R.string.settings_button) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", act.packageName, null)
                        act.startActivity(intent)
                    }
                    // Replaces the duration passed to make with 8000 milliseconds.
                    snackbar.setDuration(8000)
                    snackbar.show()
                }
            }).subscribe(LoggingSingleObserver())
    }

    /**
     * Shown only while the activity is resumed; when it is skipped, the handlers later find no
     * fragment under "saving_image" and have nothing to dismiss. It is not cancelable, so it stays
     * up until one of those handlers removes it.
     */
    private fun showProgressDialog(act: FlipboardActivity) {
        if (act.isResumed) {
            val f = ProgressDialogFragment()
            f.setMessage(R.string.save_image_loading)
            f.setCancelable(false)
            f.show(act.supportFragmentManager, "saving_image")
        }
    }

    /**
     * Maps the downloaded response to the Uri of the stored image on whichever thread the fetch
     * emits; anything thrown here becomes an error on the stream.
     */
    private class ImageWriter(internal val item: FeedItem, internal val act: FlipboardActivity) : Function<ResponseBody, Uri> {
        @Throws(Exception::class)
        override fun apply(o: ResponseBody): Uri {
            return writeImage(o)
        }

        @Throws(RuntimeException::class)
        fun writeImage(responseBody: ResponseBody): Uri {
            // The name is the title that AttributionText.imageTitle derives from the item, with
            // the fallback string resource passed in, joined to the current time in milliseconds,
            // like "Title-<millis>", so repeated saves of one item get distinct names.
            val fallbackTitle = AttributionText.imageTitle(item, act.getString(R.string.fallback_image_name))
            val fileName = fallbackTitle + "-" + System.currentTimeMillis()
            try {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Images.Media.TITLE, fileName)
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, responseBody.contentType().toString())

                val version = Build.VERSION.SDK_INT
                // On Android Q and later the row is inserted as pending and is flagged complete
                // only after the bytes are written, so other apps do not see a half-written file.
                if (version >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
                }

                val resolver = FlipboardManager.instance.context.contentResolver

                val collection = if (version >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

                // A null Uri from insert is turned into an exception that is not an IOException,
                // so it passes the outer catch unwrapped.
                val uri = resolver.insert(collection, contentValues)
                        ?: throw NullPointerException("image content provider save failed")
                try {
                    resolver.openOutputStream(uri).use { output ->
                        if (output != null) {
                            // Copies the whole response body into the new row's stream; use closes
                            // the stream on success and on failure.
                            responseBody.source().readAll(output.sink())
                        } else {
                            throw IOException("Failed to open output stream to save image")
                        }
                    }
                } catch (e: Exception) {
                    // Removes the incomplete row so no pending or empty image is left behind.
                    resolver.delete(uri, null, null)
                    throw e
                }

                // Clears the values so that only the pending flag is updated, which makes the
                // finished image visible.
                if (version >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }

                if (logger.isEnabled) {
                    Log.i(if (logger == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}", "Image saved to $uri")
                }
                return uri
            } catch (e: IOException) {
                val logger = FlipLog.main
                if (logger.isEnabled) {
                    Log.w(if (logger == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}", "image save failed", e)
                }
                throw RuntimeException(e)
            } finally {
                // The body is closed on success and failure alike, and a failure to close is only
                // logged, so it cannot replace the result or the original error.
                try {
                    responseBody.close()
                } catch (e: Exception) {
                    val l = FlipLog.main
                    if (l.isEnabled) {
                        Log.w(if (l == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${l.name}", "couldn't close response body", e)
                    }
                }
            }
        }
    }

    /**
     * Invalid images are reported and dropped before anything is shown or logged. Otherwise a
     * save_image usage event is submitted on every call, retries included, carrying the section id
     * only when a section is given.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        if (!ImageValidator.isValidImage(feedItem)) {
            ErrorReporter.report(IllegalStateException("Trying to save invalid image"))
            return
        }

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
        }
        usageEvent.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, DisplayStyles.styleOf(feedItem))
                .submit()

        // A null largestUrl throws here, before the progress dialog appears.
        val url = feedItem.largestUrl!!

        showProgressDialog(act)

        // After observeOn the remaining steps run on the main thread. SaveNotifier runs before
        // SaveCompleteHandler. Because doOnError comes after both, an exception thrown by either
        // of them also reaches SaveErrorHandler instead of finishing the success path.
        ImageLoader.with(act).load(url).fetchResponse()
                .map(ImageWriter(feedItem, act))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(SaveNotifier(act))
                .doOnNext(SaveCompleteHandler(act))
                .doOnError(SaveErrorHandler(act, feedItem, section))
                .subscribe(LoggingSingleObserver<Uri>())
    }

    /**
     * Posts a SaveSuccessNotification for the saved Uri on the "general_flipboard" channel.
     */
    private class SaveNotifier(internal val act: FlipboardActivity) : Consumer<Uri> {

        fun showSavedNotification(imageUri: Uri) {
            val notification = SaveSuccessNotification(5, imageUri)
            notification.show(act, "general_flipboard")
        }

        override fun accept(t: Uri) = showSavedNotification(t)
    }

    /**
     * Builds a notification for a saved image. Tapping it opens the image with read permission on
     * the Uri granted, and its share action sends the Uri as a stream.
     */
    class SaveSuccessNotification(notificationId: Int, private val imageUri: Uri) : NotificationTemplate(notificationId) {

        override fun buildNotification(context: Context, channelID: String): Observable<Notification> {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(imageUri, "image/*")
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)

            val sharePendingIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)

            // The full image is decoded again from the saved Uri, with ImageDecoder on Android P
            // and later and the older MediaStore call before that.
            val iconBitmapTemp: Bitmap?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val bitmapSource = ImageDecoder.createSource(FlipboardManager.instance.context.contentResolver, imageUri)
                iconBitmapTemp = ImageDecoder.decodeBitmap(bitmapSource)
            } else {
                iconBitmapTemp = MediaStore.Images.Media.getBitmap(FlipboardManager.instance.context.contentResolver, imageUri)
            }

            val builder = NotificationCompat.Builder(context, "general_flipboard")
                    .setContentIntent(viewPendingIntent)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.save_image_success))
                    .addAction(R.drawable.material_share_white_24dp, context.getString(R.string.share_button), sharePendingIntent)
                    .setSmallIcon(R.drawable.flipboard_status_bar)
                    .setColor(CollectionUtil.resolveColor(context, R.color.brand_red))

            // The expanded view shows the full bitmap, while the large icon uses the square crop
            // capped at 512 pixels.
            builder.setStyle(NotificationCompat.BigPictureStyle().bigLargeIcon(cropToSquare(iconBitmapTemp!!)).bigPicture(iconBitmapTemp))

            // Emits the single built notification.
            return Observable.just(builder.build())
        }

    }

    private class SaveCompleteHandler(private val act: FlipboardActivity) : Consumer<Uri> {
        fun onSaveComplete(it: Uri) {
            // The progress dialog is dismissed allowing state loss when the activity isn't resumed.
            // The success message is shown either way.
            (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.let { DialogHelper.dismiss(act, it) }
            act.dialogHelper.showWithIcon(0, act.getString(R.string.save_image_success))
        }

        override fun accept(t: Uri) = onSaveComplete(t)
    }

    /**
     * Receives any error from the download, the write or the main-thread success steps.
     */
    private class SaveErrorHandler(private val act: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : Consumer<Throwable> {

        fun onSaveError(it: Throwable) {
            // When the activity is not resumed, the progress dialog is dismissed allowing state
            // loss and the failure shows no dialog.
            (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.let { DialogHelper.dismiss(act, it) }
            if (act.isResumed) {
                // Not cancelable, so back presses and outside taps do not close it and the user
                // has to pick retry or cancel.
                val f = AlertDialogFragment()
                f.setTitle(R.string.save_image_failed)
                f.setCancelable(false)
                f.setPositiveButton(R.string.retry_button)
                f.setNegativeButton(R.string.cancel_button)
                f.setListener(SaveRetryListener(act, feedItem, section))
                f.show(act.supportFragmentManager, "save_failed")
            }
        }

        override fun accept(t: Throwable) = onSaveError(t)

        /**
         * Retry reruns the whole saveImage path without the permission request, so validation, a
         * new usage event, a new progress dialog and a fresh download all happen again.
         */
        private class SaveRetryListener(private val act: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                saveImage(act, feedItem, section)
            }
        }
    }
}
