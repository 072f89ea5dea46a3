package shortwave.util

import com.google.common.base.Ascii
import com.google.common.collect.Multimap
import com.google.common.collect.MultimapBuilder
import com.google.common.collect.Multiset

/**
 * A case-insensitive, read-only version of `Multimap<String, V>`.
 */
open class CaseInsensitiveMultimap<V>
{
	/** Backing multimap; keys are stored lowercased. */
	protected val delegate: Multimap<String, V> = MultimapBuilder.hashKeys().arrayListValues().build()

	// Single-value modifications

	/** Return a copy of `this` with the given key-value pair inserted. */
	operator fun plus(entry: Pair<String, V>): CaseInsensitiveMultimap<V> = CaseInsensitiveMultimap<V>().also {
		it.delegate.putAll(delegate)
		// Values are kept in lists, so adding a pair already present stores a second copy.
		it.delegate.put(Ascii.toLowerCase(entry.first), entry.second)
	}

	// Multi-value modifications

	/** Return a copy of `this` with all key-value pairs inserted. */
	operator fun plus(other: CaseInsensitiveMultimap<V>): CaseInsensitiveMultimap<V> = CaseInsensitiveMultimap<V>().also {
		it.delegate.putAll(delegate)
		it.delegate.putAll(other.delegate)
	}

	/** Return a copy of `this` with the given key, and all corresponding values, removed. */
	fun withoutAll(key: String): CaseInsensitiveMultimap<V> {
		// If the key is not present, no need to create a copy.
		if (key !in this) return this
		return CaseInsensitiveMultimap<V>().also {
			it.delegate.putAll(delegate)
			it.delegate.removeAll(Ascii.toLowerCase(key))
		}
	}

	// Map-like API

	fun size() = delegate.size()
	fun isEmpty() = delegate.isEmpty
	fun isNotEmpty() = !isEmpty()

	fun containsKey(key: String) = delegate.containsKey(Ascii.toLowerCase(key))
	operator fun contains(key: String) = containsKey(key)
	fun containsValue(value: V) = delegate.containsValue(value)
	fun containsEntry(key: String, value: V) = delegate.containsEntry(Ascii.toLowerCase(key), value)
	operator fun contains(entry: Pair<String, V>) = containsEntry(entry.first, entry.second)
	/**
	 * Guava returns an empty collection, never null, for an absent key.
	 */
	operator fun get(key: String): Collection<V> = delegate[Ascii.toLowerCase(key)]
	/**
	 * Holds the stored lowercased keys.
	 */
	fun keySet(): Set<String> = delegate.keySet()
	/**
	 * Counts each key once per value, so ("a" to 1, "A" to 2) gives "a" a count of 2.
	 */
	fun keys(): Multiset<String> = delegate.keys()
	fun values(): Collection<V> = delegate.values()
	fun entries(): Collection<Map.Entry<String, V>> = delegate.entries()

	fun asMap(): Map<String, Collection<V>> = delegate.asMap()

	/**
	 * Equal only when each key has the same values in the same order.
	 */
	override fun equals(other: Any?): Boolean = delegate == (other as? CaseInsensitiveMultimap<*>)?.delegate
	override fun hashCode(): Int = delegate.hashCode()

	override fun toString(): String = delegate.toString()

	companion object {
		fun <V> of(vararg entries: Pair<String, V>) = fromPairs(entries.asIterable())
		fun <V> copyFrom(map: MutableCaseInsensitiveMultimap<V>) = fromPairs(map.entries().map { it.key to it.value })
		fun <V> copyFrom(map: Map<String, V>) = fromPairs(map.entries.map { it.key to it.value })
		// Pairs differing only in case merge under one lowercased key, and their values keep
		// iteration order.
		fun <V> fromPairs(entries: Iterable<Pair<String, V>>): CaseInsensitiveMultimap<V> {
			return CaseInsensitiveMultimap<V>().also { mm ->
				entries.forEach { (k, v) -> mm.delegate.put(Ascii.toLowerCase(k), v) }
			}
		}
	}
}
