package rxutil

/**
 * Return value, even if it's null.
 */
class ValueHolder<out T>(val value: T)
