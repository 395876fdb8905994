/*
 * Small array and integer helpers: range copies, unsigned byte reads, 32-bit rotations and
 * big-endian Int assembly.
 */
package app.bitutil

fun copyBytes(src: ByteArray, srcPos: Int, dst: ByteArray, dstPos: Int, count: Int): ByteArray {
    // copyInto writes count elements from srcPos into dst at dstPos and returns dst itself.
    return src.copyInto(dst, dstPos, srcPos, srcPos + count)
}

fun copyInts(src: IntArray, srcPos: Int, dst: IntArray, dstPos: Int, count: Int): IntArray {
    return src.copyInto(dst, dstPos, srcPos, srcPos + count)
}

fun min(a:Int,b:Int): Int{
    if(a>=b) {
        return b
    }
    return a
}

fun ByteArray.readU8(o: Int): Int {
    return this[o].toInt() and 0xFF
}

/**
 * Bits move toward higher positions: 0x80000000.rotateLeft(1) == 1.
 */
fun Int.rotateLeft(amount: Int) = (this shl amount) or (this ushr (32 - amount))

fun Int.rotateRight(bits: Int): Int {
    // Bits move toward lower positions: 1.rotateRight(1) == 0x80000000.
    return (this.ushr(bits)) or (this.shl(32 - bits))
}

fun ByteArray.readS32_be(o: Int): Int {
    // Big-endian: the byte at o is the most significant, so bytes 01 02 03 04 give 0x01020304.
    return (this.readU8(o + 3) shl 0) or (this.readU8(o + 2) shl 8) or (this.readU8(o + 1) shl 16) or (this.readU8(o + 0) shl 24)
}
