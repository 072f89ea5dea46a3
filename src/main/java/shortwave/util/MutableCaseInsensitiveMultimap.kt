package shortwave.util

import com.google.common.base.Ascii

class MutableCaseInsensitiveMultimap<V> : CaseInsensitiveMultimap<V>() {

    /**
     * Add a new entry.
     *
     * @return true if it was added to the map, false otherwise
     */
    fun put(key: String, value: V): Boolean {
        // Keys are folded to ASCII lower case, so "Host" and "host" share one set of values.
        return delegate.put(Ascii.toLowerCase(key), value)
    }

    fun plusAssign(entry: Pair<String, V>) {
        put(entry.first, entry.second)
    }

    /**
     * Remove entry by key and value.
     *
     * @return true if it was removed from the map, false otherwise
     */
    fun remove(key: String, value: V): Boolean {
        return delegate.remove(Ascii.toLowerCase(key), value)
    }

    /**
     * Add multiple entries with the same key
     *
     * @return true if it was added to the map, false otherwise
     */
    fun putAll(key: String, values: Iterable<V>): Boolean {
        return delegate.putAll(Ascii.toLowerCase(key), values)
    }

    /**
     * Add multiple entries
     */
    fun putAll(entries: Iterable<Pair<String, V>>) {
        for (entry in entries) {
            // Each pair goes through put, so its key is lowercased too.
            put(entry.first, entry.second)
        }
    }

    /**
     * Merge with another multimap.
     */
    fun putAll(other: CaseInsensitiveMultimap<V>) {
        for ((k, v) in other.entries()) {
            // Routed through put, so incoming keys are lowercased again.
            put(k, v)
        }
    }

    fun removeAll(key: String): Collection<V> {
        // Returns the values that were stored under the folded key.
        return delegate.removeAll(Ascii.toLowerCase(key))
    }

    fun clear() {
        delegate.clear()
    }

}
