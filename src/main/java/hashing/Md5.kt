/*
 * Wraps the MD5 digest of a byte array, computed through MessageDigest.
 */
package hashing

import java.security.MessageDigest

class Md5 private constructor(val bytes: ByteArray) {
    companion object {
        fun digest(input: ByteArray) = Md5(MessageDigest.getInstance("MD5").digest(input))
    }
}
