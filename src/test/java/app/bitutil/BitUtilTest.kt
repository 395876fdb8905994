/*
 * Unit checks of the package's bit and byte helpers and of two Preconditions helpers. Each test
 * calls the helpers directly with fixed inputs and compares the results, and no state is shared
 * between tests.
 */
package app.bitutil

import app.util.Preconditions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BitUtilTest {
    @Test
    fun hashBucketIsStableAndInRange() {
        val data = "user-42".toByteArray()
        val bucket = hashBucket(data, "experiment", 3, 100)
        assertEquals(bucket, hashBucket(data, "experiment", 3, 100))
        assertTrue(bucket in 0 until 100)
        // Fifty seeds (0..49) with a modulus of 7 must between them hit every bucket from 0 to 6,
        // so a bucket function that skips a value or strays outside the range fails the set
        // equality.
        assertEquals((0..49).map { hashBucket(data, "salt", it, 7) }.toSet(), (0..6).toSet())
        // A modulus of zero must surface as the ArithmeticException of an integer remainder rather
        // than as some clamped bucket.
        assertThrows(ArithmeticException::class.java) { hashBucket(data, "experiment", 3, 0) }
        // Each digest byte is rendered as two lowercase hex digits and joined, so the expected
        // string holds exactly 32 characters for the 16 MD5 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", digest("md5", "abc".toByteArray()).joinToString("") { "%02x".format(it) })
        // For this algorithm name, only that some exception is thrown is asserted, not its type.
        assertThrows(Exception::class.java) { digest("sha1", data) }
    }

    @Test
    fun bitsAndBytes() {
        assertEquals(1, 0x80000000.toInt().rotateLeft(1))
        assertEquals(0x80000000.toInt(), 1.rotateRight(1))
        assertEquals(0x12345678, byteArrayOf(0x12, 0x34, 0x56, 0x78).readS32_be(0))
        assertEquals(255, byteArrayOf(-1).readU8(0))
        // The expected 255 rather than 511 (0x01FF read big-endian) pins that the leading 0x01
        // does not contribute to the result.
        assertEquals(255, bytesToInt(byteArrayOf(0x01, 0xFF.toByte())))
        // Bit 0 is the top bit of the first byte (0x80) and bit 15 is the low bit of the second
        // byte (0x01), so bits are numbered most-significant-first across the array.
        assertEquals("[0|15]", toBitSet(byteArrayOf(0x80.toByte(), 0x01)).toString())
    }

    @Test
    fun longBitSetGrowsAndCompares() {
        val bits = LongBitSet(10)
        bits.set(3, true)
        bits.set(130, true)
        assertTrue(bits.get(130))
        assertFalse(bits.get(131))
        assertEquals(130, bits.nextSetBit(4))
        assertEquals(-1, bits.nextSetBit(131))
        bits.set(130, false)
        val small = LongBitSet(4).apply { set(3, true) }
        assertEquals(small, bits)
        assertEquals(small.hashCode(), bits.hashCode())
        assertNotEquals(LongBitSet(), bits)
        assertThrows(IndexOutOfBoundsException::class.java) { bits.get(-1) }
    }

    @Test
    fun preconditions() {
        val e = assertThrows(IllegalStateException::class.java) { Preconditions.checkState(false, "bad %s", 7) }
        assertEquals("bad 7", e.message)
        assertThrows(NullPointerException::class.java) { Preconditions.requireNotNull<Any>(null) }
    }
}
