/*
 * Holds the download URLs for one image, with its original size and display hints, and chooses
 * which URL to fetch for a given display area. A lazily built candidate list estimates the pixel
 * size of each available rendition from the original dimensions, ordered from small to
 * extra-large, and both pickUrl and largestUrl read it. Instances come from the create factory,
 * from kotlinx serialization or from a Parcel, whose read order in ValidImageCreator mirrors
 * writeToParcel field for field.
 */
package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import serializers.PointFSerializer
import kotlin.math.roundToInt

/**
 * Represents a reference to image files available for download.
 */
@Serializable
class ValidImage private constructor(
    val originalURL: String? = null,
    private val smallURL: String? = null,
    private val mediumURL: String? = null,
    private val largeURL: String? = null,
    private val xlargeURL: String? = null,
    var originalWidth: Int = 1200,
    var originalHeight: Int = 1600,
    var attribution: String? = null,
    private var canSaveImage: Boolean = true,
    val dominantColors: IntArray = intArrayOf(),
    @SerialName("isSuitableForFullPage") val suitableForFullPage: Boolean = false,
    @SerialName("isStill") val still: Boolean = true,
    @Serializable(with = PointFSerializer::class) val focus: PointF? = null,
    val noCrop: Boolean = false
) : Parcelable {

  companion object {
    /** Screen densities above this value are treated as this value when picking a URL. */
    private const val MAX_PIXEL_DENSITY = 210f
    /**
     * Target pixel length for the longer side of the small, medium and large renditions;
     * scaleCandidate bounds both sides by these.
     */
    private const val SIZE_SMALL = 240
    private const val SIZE_MEDIUM = 500
    private const val SIZE_LARGE = 1024

    @JvmField
    val CREATOR: Parcelable.Creator<ValidImage> = ValidImageCreator()

    /**
     * Yields null unless at least one of the four sized URLs is non-null; an originalURL alone is
     * not enough.
     */
    fun create(
        originalURL: String? = null,
        smallURL: String? = null,
        mediumURL: String? = null,
        largeURL: String? = null,
        xlargeURL: String? = null,
        originalWidth: Int = 1200,
        originalHeight: Int = 1600,
        attribution: String? = null,
        canSaveImage: Boolean = true,
        dominantColors: IntArray = intArrayOf(),
        suitableForFullPage: Boolean = false,
        still: Boolean = true,
        focus: PointF? = null,
        noCrop: Boolean = false
    ): ValidImage? =
        if (smallURL != null || mediumURL != null || largeURL != null || xlargeURL != null)
            ValidImage(
                originalURL, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight,
                attribution, canSaveImage, dominantColors, suitableForFullPage, still, focus, noCrop)
        else null
  }

  enum class Size {
    S,
    M,
    L,
    XL
  }

  /**
   * Width divided by height, or 0 when either side is zero or negative; the 1200 by 1600 defaults
   * give 0.75.
   */
  val aspectRatio: Float
    get() = if (originalWidth > 0 && originalHeight > 0) 1.0f * originalWidth / originalHeight
    else 0f

  /** Returns whether this image is at least 1.6 times as wide as it is tall. */
  val isTall: Boolean get() = aspectRatio >= 1.6f

  private class Candidate(val url: String, val width: Int, val height: Int)

  /**
   * Built once on first use from the dimensions at that moment, so later changes to originalWidth
   * or originalHeight do not reach it; entries run S, M, L, XL, skipping null or blank URLs.
   */
  private val candidates: List<Candidate> by lazy {
    if (originalWidth > 0 && originalHeight > 0) {
      listOfNotNull(
          scaleCandidate(smallURL, Size.S),
          scaleCandidate(mediumURL, Size.M),
          scaleCandidate(largeURL, Size.L),
          scaleCandidate(xlargeURL, Size.XL)
      )
    } else {
      // Unknown dimensions, for some reason: just return the first URL given.
      val url = listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first()
      // This candidate keeps the non-positive dimensions, so pickUrl's size test passes only for a
      // request of zero or less, and otherwise falls back to this same entry.
      listOf(Candidate(url, originalWidth, originalHeight))
    }
  }

  private fun scaleCandidate(url: String?, size: Size): Candidate? {
    if (url == null || url.isBlank()) return null
    val requestedDimension =
        when (size) {
          Size.S -> SIZE_SMALL.toFloat()
          Size.M -> SIZE_MEDIUM.toFloat()
          Size.L -> SIZE_LARGE.toFloat()
          else -> {
            // XL is taken to be the full original size.
            return Candidate(url, originalWidth, originalHeight)
          }
        }
    // Shrink factor that fits both sides within the requested length: for 1200 by 1600 and M,
    // min(500/1200, 500/1600) is 0.3125, giving 375 by 500; S gives 180 by 240 and L gives 768 by
    // 1024.
    val scale =
        (requestedDimension / originalWidth.toFloat()).coerceAtMost(requestedDimension / originalHeight)
    // A factor of 1 or more means the original is no larger than the rendition, so it is not
    // scaled up.
    if (scale >= 1.0f) return Candidate(url, originalWidth, originalHeight)
    return Candidate(
        url, (originalWidth * scale).roundToInt(), (originalHeight * scale).roundToInt())
  }

  /**
   * Selects a URL to download, given the target display dimensions. Pick the smallest resolution
   * that will fill your target display area, adjusted for pixel density.
   *
   * @param desiredWidth The desired display width.
   * @param desiredHeight The desired display height.
   * @param widthDpi The horizontal screen pixel density.
   * @param heightDpi The vertical screen pixel density.
   */
  fun pickUrl(
      desiredWidth: Int,
      desiredHeight: Int,
      widthDpi: Float,
      heightDpi: Float
  ): String? {
    // Converts the request to pixels at a density of at most 210: at 400 dpi, 300 by 400 becomes
    // 157 by 210, while densities at or below 210 leave it unchanged.
    val adjWidth = (desiredWidth / widthDpi * widthDpi.coerceAtMost(MAX_PIXEL_DENSITY)).toInt()
    val adjHeight = (desiredHeight / heightDpi * heightDpi.coerceAtMost(MAX_PIXEL_DENSITY)).toInt()
    // Candidates rise in size, so this takes the smallest that covers both sides, else the
    // largest; for the 157 by 210 request and default dimensions, S at 180 by 240 wins.
    val candidate =
        candidates.firstOrNull { it.width >= adjWidth && it.height >= adjHeight }
            ?: candidates.lastOrNull()
    return candidate?.url
  }

  /**
   * Last candidate in the list: the largest rendition given, or the single fallback entry when
   * dimensions are unknown.
   */
  val largestUrl: String?
    get() = candidates.lastOrNull()?.url

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Booleans are written as 1 or 0, and createFromParcel must read the fields in exactly this
   * order or values land in the wrong properties.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(this.originalURL)
    parcel.writeString(this.smallURL)
    parcel.writeString(this.mediumURL)
    parcel.writeString(this.largeURL)
    parcel.writeString(this.xlargeURL)
    parcel.writeInt(this.originalWidth)
    parcel.writeInt(this.originalHeight)
    parcel.writeString(this.attribution)
    parcel.writeInt(if (this.canSaveImage) 1 else 0)
    parcel.writeIntArray(this.dominantColors)
    parcel.writeInt(if (this.suitableForFullPage) 1 else 0)
    parcel.writeInt(if (this.still) 1 else 0)
    parcel.writeParcelable(this.focus, flags)
    parcel.writeInt(if (this.noCrop) 1 else 0)
  }

  /**
   * Calls the private constructor directly, so unlike create it does not require any sized URL to
   * be present.
   */
  class ValidImageCreator : Parcelable.Creator<ValidImage> {
    override fun createFromParcel(parcel: Parcel): ValidImage {
      return ValidImage(
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readInt(),
          parcel.readInt(),
          parcel.readString(),
          parcel.readInt() != 0,
          parcel.createIntArray(),
          parcel.readInt() != 0,
          parcel.readInt() != 0,
          parcel.readParcelable(ValidImage::class.java.getClassLoader()),
          parcel.readInt() != 0)
    }

    override fun newArray(size: Int): Array<ValidImage?> {
      return arrayOfNulls<ValidImage>(size)
    }
  }
}
