/*
 * Checks how ValidImage picks a URL for a requested size, the values it derives, and its Parcel
 * round trip. One image is decoded from JSON with four sized URLs, a 2000×1000 original and a
 * focus point.
 */
package com.flipboard.data.models

import android.os.Parcel
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidImageTest {
    private val image = Json.decodeFromString<ValidImage>(
        """{"smallURL":"s","mediumURL":"m","largeURL":"l","xlargeURL":"xl","originalWidth":2000,"originalHeight":1000,"focus":[0.5,0.25]}"""
    )

    @Test
    fun picksSmallestUrlThatFills() {
        // The expected URL steps up from "s" to "xl" as the requested width and height grow, and
        // stays "xl" for requests larger than the original.
        assertEquals("s", image.pickUrl(200, 100, 160f, 160f))
        assertEquals("m", image.pickUrl(400, 200, 160f, 160f))
        // Larger values in the last two arguments still give "m" for an 800×400 request.
        assertEquals("m", image.pickUrl(800, 400, 420f, 420f))
        assertEquals("xl", image.pickUrl(1500, 700, 160f, 160f))
        assertEquals("xl", image.pickUrl(5000, 5000, 160f, 160f))
        assertEquals("xl", image.largestUrl)
        // 2000 / 1000 gives 2.
        assertEquals(2f, image.aspectRatio)
        // With only an original URL and no sized ones, create returns null.
        assertNull(ValidImage.create(originalURL = "o"))
    }

    @Test
    fun parcelRoundTrip() {
        val parcel = Parcel.obtain()
        image.writeToParcel(parcel, 0)
        // The parcel must be rewound to 0 before reading, or the read would start after the
        // written data.
        parcel.setDataPosition(0)
        val copy = ValidImage.CREATOR.createFromParcel(parcel)
        // A 1000×500 request picking "l" shows that the sized URLs and dimensions came through the
        // parcel.
        assertEquals("l", copy.pickUrl(1000, 500, 160f, 160f))
        assertEquals(0.25f, copy.focus!!.y)
    }
}
