package encoding

import hashing.Md5

/** Local file names made from URLs. */
object FileNames {
    /** The hex MD5 of [url]: the same URL always gives the same name, safe on any file system. */
    @JvmStatic
    fun fromUrl(url: String): String = Md5.digest(StringEncoder.encode(url)).bytes.joinToString("") { "%02x".format(it) }
}
