package flipboard.gui

import android.content.Intent
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import java.io.File

/**
 * Lets the user pick an avatar: a tap on [imageView] opens the device's image picker; the picked
 * image is copied into the app's cache, shown, and [onChosen] runs.
 */
class AvatarChooserComponent(private val activity: FlipboardActivity, private val imageView: ImageView, private val onChosen: () -> Unit) {
    private var avatarPath: String? = null

    init {
        imageView.setOnClickListener {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            activity.launchActivityForResult(pick, REQUEST_PICK_AVATAR) { _, resultCode, data ->
                val uri = data?.data
                if (resultCode == android.app.Activity.RESULT_OK && uri != null) {
                    val file = File(activity.cacheDir, "avatar.jpg")
                    activity.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                    avatarPath = file.path
                    imageView.setImageURI(null)
                    imageView.setImageURI(android.net.Uri.fromFile(file))
                    onChosen()
                }
            }
        }
    }

    /** The picked image's file, or null when none was picked. */
    fun getAvatarPath(): String? = avatarPath

    private companion object {
        const val REQUEST_PICK_AVATAR = 4310
    }
}
