package unnamed

// The Kotlin standard library helpers that PluginHandler names, handed on to the library itself.

typealias KeyValue<A, B> = Pair<A, B>

object MapOps {
    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)

    /** The initial capacity of a hash map that holds n entries without growing. */
    @JvmStatic
    fun capacityFor(n: Int): Int = if (n < 3) n + 1 else (n / 0.75f + 1.0f).toInt()

    @JvmStatic
    fun <K, V> putPairs(map: MutableMap<in K, in V>, pairs: Array<out Pair<K, V>>) {
        map.putAll(pairs)
    }
}

object ListOps {
    @JvmStatic
    fun <T> mutableListOf(vararg elements: T): MutableList<T> = kotlin.collections.mutableListOf(*elements)
}

object ArrayOps {
    @JvmStatic
    fun <T> asList(array: Array<out T>): List<T> = array.asList()

    @JvmStatic
    fun contains(array: IntArray, value: Int): Boolean = value in array
}

object CollectionOps {
    @JvmStatic
    fun <T> toSet(list: Iterable<T>): Set<T> = list.toSet()

    @JvmStatic
    fun <T> intersect(a: Iterable<T>, b: Iterable<T>): Set<T> = a intersect b.toSet()
}

object Errors {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object Checks {
    @JvmStatic
    fun notNull(message: String, value: Any?) {
        checkNotNull(value) { message }
    }
}
