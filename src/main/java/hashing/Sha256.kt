/*
 * Wraps the SHA-256 digest of a byte array, the 32 bytes MessageDigest returns.
 */
package hashing

import java.security.MessageDigest

class Sha256 private constructor(val bytes: ByteArray) {
    companion object {
        fun digest(input: ByteArray) = Sha256(MessageDigest.getInstance("SHA-256").digest(input))
    }
}
