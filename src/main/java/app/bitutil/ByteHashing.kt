/*
 * Turns byte arrays into bit sets, integers and bucket numbers using MD5 and SHA-256 digests.
 */
package app.bitutil

import encoding.StringEncoder
import hashing.Md5
import hashing.Sha256

fun toBitSet(input: ByteArray): LongBitSet {
    val bits = LongBitSet(8 * input.size)

    for (i in input.indices) {
        val b = input[i]
        var bi = i * 8

        for (j in 0..7) {
            // Each byte lands most significant bit first, so byte 0x80 sets only index i * 8.
            bits.set(bi, b.toInt() shl j and 0x80 != 0)
            bi += 1
        }
    }

    return bits
}

fun bytesToInt(input: ByteArray): Int {
    var result = 0

    for (i in input.indices) {
        result = (result shl 8) + input.get(i)
    }

    return result
}

fun hashBucket(data: ByteArray,
               salt: String,
               num: Int,
               buckets: Int): Int {

    // Takes the SHA-256 of data plus the encoded salt + num, then the MD5 of that digest plus the
    // same text, and folds it to an Int; the absolute value of the remainder stays below buckets.
    return Math.abs(
        bytesToInt(
            digest("md5", digest("sha256", data + StringEncoder.encode(salt + num)) + StringEncoder.encode(
                salt + num
            ))
        ) % buckets
    )
}

fun digest(type: String, input: ByteArray): ByteArray = when (type) {
    "md5" -> Md5.digest(input).bytes
    "sha256" -> Sha256.digest(input).bytes
    else -> {
        throw Exception("Invalid hash type...")
    }
}
