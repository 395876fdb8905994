package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A link from an item or a comment to a section: its author ("user"), the magazine it sits in
 * ("magazine"), or a mention, which also tells the text it stands on ([referringText] at
 * [referringTextLoc]: start and length).
 */
data class ValidSectionLink(
    val remoteId: String,
    val type: String?,
    val title: String?,
    val image: ValidImage?,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(remoteId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeParcelable(image, flags)
        parcel.writeString(referringText)
        parcel.writeIntArray(referringTextLoc?.toIntArray())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidSectionLink> {
            override fun createFromParcel(parcel: Parcel) = ValidSectionLink(parcel.readString()!!, parcel.readString(), parcel.readString(),
                parcel.readParcelable(ValidImage::class.java.classLoader), parcel.readString(), parcel.createIntArray()?.toList())

            override fun newArray(size: Int) = arrayOfNulls<ValidSectionLink>(size)
        }
    }
}

/** The link to the author of a comment or flip. */
fun List<ValidSectionLink>.findAuthorLink(): ValidSectionLink? = firstOrNull { it.type == "user" }

/** The link to the magazine an item was flipped into. */
fun List<ValidSectionLink>.findMagazineLink(): ValidSectionLink? = firstOrNull { it.type == "magazine" }
