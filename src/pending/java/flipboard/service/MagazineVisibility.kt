package flipboard.service

import pd.c_2

/**
 * toString returns key, so formatting yields "public" or "private", the same strings as the
 * annotation values.
 */
internal enum class MagazineVisibility(val key: String) {
    @c_2(value = "public")
    publicMagazine("public"),

    @c_2(value = "private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
