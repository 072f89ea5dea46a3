/*
 * A writable case-insensitive string map: each write lowercases the key with Guava's ASCII-only
 * Ascii.toLowerCase before storing it in the inherited underlying map.
 */
package shortwave.util

import com.google.common.base.Ascii

class MutableCaseInsensitiveMap<V> : CaseInsensitiveMap<V>(), MutableMap<String, V> {
    /**
     * These views show the stored lowercased keys and write straight through to the underlying
     * map.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<String, V>>
        get() = underlying.entries

    override val keys: MutableSet<String>
        get() = underlying.keys

    override val values: MutableCollection<V>
        get() = underlying.values

    override fun clear(): Unit = underlying.clear()
    override fun put(key: String, value: V): V? = underlying.put(Ascii.toLowerCase(key), value)
    /**
     * Keys differing only in case collapse during mapKeys, keeping the later one.
     */
    override fun putAll(from: Map<out String, V>): Unit = underlying.putAll(from.mapKeys { Ascii.toLowerCase(it.key) })
    override fun remove(key: String): V? = underlying.remove(Ascii.toLowerCase(key))
}
