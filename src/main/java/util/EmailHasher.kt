package util

import java.security.MessageDigest

/** Hex digests of an email address, the forms in which identity services take it. */
object EmailHasher {
    fun sha1(email: String) = hex("SHA-1", email)

    fun sha256(email: String) = hex("SHA-256", email)

    fun md5(email: String) = hex("MD5", email)

    private fun hex(algorithm: String, email: String): String =
        MessageDigest.getInstance(algorithm).digest(email.toByteArray()).joinToString("") { "%02x".format(it) }
}
