/*
 * Magazine visibility; both the Gson name and toString give the lowercase key, "public" or
 * "private".
 */
package flipboard.service

import com.google.gson.annotations.SerializedName


enum class MagazineVisibility(val key: String) {
    @SerializedName(value = "public")
    publicMagazine("public"),

    @SerializedName(value = "private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
