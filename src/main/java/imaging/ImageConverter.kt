package imaging

import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image

/** Flap's image sizes as the app's image; null when it has no sized URL. */
object ImageConverter {
    fun toValidImage(image: Image): ValidImage? = with(image) {
        ValidImage.create(originalURL, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight, attribution, canSaveImage)
    }
}
