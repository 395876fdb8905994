/*
 * Carries a comment attribution through Android Parcels as a Parcelable data class. writeToParcel
 * writes every field in a fixed order, and the nested creator reads them back in exactly that
 * order, so the two must change together. Each nullable non-string field gets a 0/1 presence flag
 * before its value. CREATOR is exposed as a static field for the Android Parcelable machinery.
 */
package commentary

import android.os.Parcel

import android.os.Parcelable

import com.flipboard.data.models.ValidSectionLink

data class FlipAttribution(
        val captionText: String?,
        val sectionLinks: List<ValidSectionLink>?,
        val authorDisplayName: String?,
        val authorAvatarUrl: String?,
        val targetMagazineTitle: String?,
        val dateCreated: Long?,
        val contextItemIsStatus: Boolean,
        val isContextItem: Boolean

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match createFromParcel. A null sectionLinks writes only 0. A list of
     * two links writes 1, then 2, then the two parcelables.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(captionText)
        // The flag keeps null apart from an empty list: an empty list writes 1 and then a count of
        // 0.
        sectionLinks.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                for (link in it) {
                    parcel.writeParcelable(link, i)
                }
            }
        }
        // Nullable strings need no flag, because writeString and readString carry null themselves.
        parcel.writeString(authorDisplayName)
        parcel.writeString(authorAvatarUrl)
        parcel.writeString(targetMagazineTitle)
        // A null date writes a single 0. A set date writes 1 followed by the long.
        dateCreated.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(it)
            }
        }
        // Booleans are stored as ints, 1 for true and 0 for false.
        parcel.writeInt(if (contextItemIsStatus) 1 else 0)
        parcel.writeInt(if (isContextItem) 1 else 0)
    }

    class FlipAttributionCreator : Parcelable.Creator<FlipAttribution> {
        // Null entries read from the parcel are kept in the list as they are.
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): FlipAttribution {
            val captionText = parcel.readString()

            var list: ArrayList<ValidSectionLink?>? = null
            // Reads the presence flag; when it is 0, list stays null and no count is read.
            if (parcel.readInt() != 0) {
                val itemCt = parcel.readInt()
                list = ArrayList(itemCt)
                for (i in 0 until itemCt) {
                    // Loads each link with this class's class loader.
                    list.add(parcel.readParcelable(FlipAttribution::class.java.classLoader))
                }
            }

            // The constructor arguments are evaluated left to right, so the reads run in write
            // order: author name, avatar URL, magazine title, date flag, then the two booleans.
            return FlipAttribution(
                    captionText,
                    list as List<ValidSectionLink>?,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FlipAttribution?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FlipAttribution> = FlipAttributionCreator()
    }
}
