package common

/** Keeps released objects by key for reuse: room for [keys] keys at first, at most [maxPerKey] objects each. */
class ObjectPool<K>(keys: Int, private val maxPerKey: Int) {
    private val pools = HashMap<K, ArrayDeque<Any>>(keys)

    /** Keeps [value] for a later [acquire] under [key], unless [maxPerKey] are kept already. */
    fun release(key: K, value: Any) {
        val pool = pools.getOrPut(key) { ArrayDeque() }
        if (pool.size < maxPerKey) pool.addLast(value)
    }

    /** A kept object of [key] as a [type], or null when none is kept. */
    fun <T> acquire(key: K, type: Class<T>): T? = pools[key]?.removeLastOrNull()?.let(type::cast)
}
