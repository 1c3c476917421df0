/*
 * Holds two small helpers: hash map sizing and a null check with a message.
 */
package unnamed

/**
 * In capacityFor, n 2 gives 3 and n 6 gives 9, since 6 / 0.75 + 1 = 9; 0.75 is the default load
 * factor.
 */
object MapOps {
    /** The initial capacity of a hash map that holds n entries without growing. */
    @JvmStatic
    fun capacityFor(n: Int): Int = if (n < 3) n + 1 else (n / 0.75f + 1.0f).toInt()
}

object Checks {
    @JvmStatic
    fun notNull(message: String, value: Any?) {
        checkNotNull(value) { message }
    }
}
