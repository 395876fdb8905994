/*
 * Holds a growable set of bit flags packed into Long words, with bit n at word n / 64, position n
 * % 64. Writing through set grows size and the word array on demand, while get and nextSetBit
 * treat indices at or past size as clear. No bit at or past size is ever left set.
 */
package app.bitutil

class LongBitSet(size: Int = 64) {
    private var words: LongArray = LongArray(wordCount(size))

    private var size: Int = size

    private fun clearUnusedBits() {
        // Keeps bits 0..j of the last word and zeroes any later words, so no bit at or past size
        // stays set.
        val (i, j) = splitIndex(lastIndex())
        words[words.lastIndex] = words[words.lastIndex] and maskBefore(j)
        for (idx in i + 1 until words.size) {
            words[idx] = 0L
        }
    }

    private fun wordCount(bitSize: Int): Int {
        // Ceiling division: 65 bits need (65 + 63) / 64 = 2 words, and 64 bits need 1.
        return (bitSize + Long.SIZE_BITS - 1) / Long.SIZE_BITS
    }

    private fun ensureCapacity(i: Int) {
        if (i < 0) throw IndexOutOfBoundsException()
        // Growth sets size to i + 1 and reallocates only when i's word lies past the array end;
        // copyOf fills the new words with zeros.
        if (i >= size) {
            size = i + 1
            val iw = wordIndex(i)
            if (iw >= words.size) words = words.copyOf(wordCount(size))
            clearUnusedBits()
        }
    }

    private fun splitIndex(index: Int): Pair<Int, Int> {
        return wordIndex(index) to bitOffset(index)
    }

    private fun bitOffset(index: Int): Int {
        return (index % Long.SIZE_BITS)
    }

    private fun wordIndex(elementIndex: Int): Int {
        return (elementIndex / Long.SIZE_BITS)
    }

    private fun toBitIndex(elementIndex: Int, bitOffset: Int): Int {
        return elementIndex * Long.SIZE_BITS + bitOffset
    }

    private fun lastIndex(): Int {
        return size - 1
    }

    private fun bitMask(asMask: Int): Long {
        return 1L shl asMask
    }

    // shifts in the bit at fromOffset once per offset in fromOffset..toOffset
    private fun rangeMask(fromOffset: Int, toOffset: Int): Long {
        val bit = bitMask(fromOffset)
        var mask = 0L
        // With fromOffset 0 the loop runs toOffset + 1 times, so rangeMask(0, 2) is 0b111 and
        // rangeMask(0, 63) sets all 64 bits.
        for (offset in fromOffset..toOffset) mask = mask shl 1 or bit
        return mask
    }

    private fun maskBefore(asMaskBefore: Int): Long {
        return rangeMask(0, asMaskBefore)
    }

    private fun scanFor(startIndex: Int, lookFor: Boolean): Int {
        if (startIndex < 0) throw IndexOutOfBoundsException()
        // Past size every bit reads as clear, so a search for a set bit gives -1 and a search for
        // a clear bit succeeds at startIndex.
        if (startIndex >= size) return if (lookFor) -1 else startIndex
        var (wi, offset) = splitIndex(startIndex)
        var word = words.get(wi)
        // Checks the rest of the starting word, then each later word; with only bit 2 set,
        // scanFor(0, true) gives 2 and scanFor(3, true) gives -1.
        while (offset <= Long.SIZE_BITS - 1) {
            val value = word and (1L shl offset) != 0L
            if (value == lookFor) return toBitIndex(wi, offset)
            offset += 1
        }
        wi += 1
        for (idx in wi..words.lastIndex) {
            word = words[idx]
            for (notOffset in 0 until Long.SIZE_BITS) if (word and bitMask(notOffset) != 0L == lookFor)
                return toBitIndex(idx, notOffset)
        }
        return if (lookFor) -1 else size
    }

    private fun setWord(wordIndex: Int, mask: Long, value: Boolean) {
        if (value) words[wordIndex] = words[wordIndex] or mask else words[wordIndex] = words[wordIndex] and mask.inv()
    }

    fun nextSetBit(startIndex: Int): Int {
        return scanFor(startIndex, true)
    }

    fun get(index: Int): Boolean {
        if (index < 0) throw IndexOutOfBoundsException()
        if (index >= size) return false
        val (i, j) = splitIndex(index)
        return words[i] and bitMask(j) != 0L
    }

    fun set(bitIndex: Int, value: Boolean) {
        ensureCapacity(bitIndex)
        val (index, offset) = splitIndex(bitIndex)
        setWord(index, bitMask(offset), value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LongBitSet) return false
        var i = 0
        val min = minOf(words.size, other.words.size)
        while (i < min) {
            if (words[i] != other.words[i]) {
                return false
            }
            i += 1
        }
        // The words past the shorter array must all be zero, so a 64-bit set holding bit 3 equals
        // a 128-bit set holding only bit 3.
        val remaining = if (words.size <= other.words.size) {
            other.words
        } else words
        while (i < remaining.size) {
            if (remaining[i] != 0L) return false
            i += 1
        }
        return true
    }

    override fun hashCode(): Int {
        var h = 1234L
        for (i in words.lastIndex downTo 0) {
            // Zero words leave the XOR unchanged, so sets that are equal despite different word
            // counts hash alike; the last step folds the high 32 bits into the low.
            h = h xor (words[i] * (i + 1))
        }
        return (h shr 32 xor h).toInt()
    }

    override fun toString(): String {
        return buildString {
            append('[')
            // Lists the set indices in ascending order separated by '|': bits 2 and 5 give [2|5],
            // and an empty set gives [].
            var i = nextSetBit(0)
            var first = true
            while (i != -1) {
                if (first) first = false else append('|')
                append(i)
                i = nextSetBit(i + 1)
            }
            append(']')
        }
    }
}
