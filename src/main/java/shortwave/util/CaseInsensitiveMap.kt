/*
 * Stores every value in a HashMap under the ASCII-lowercased key, and lowercases each lookup key
 * before reading. The plus and minus operators and the companion factories never change an
 * existing map. Each one builds a new map, copies the stored entries and then applies a single
 * change.
 */
package shortwave.util

import com.google.common.base.Ascii

/** A read-only map whose String keys are compared ignoring ASCII case. */
open class CaseInsensitiveMap<V> : Map<String, V> {
	protected val underlying = HashMap<String, V>()

	override val entries get() = underlying.entries
	/**
	 * Keys and entries show the stored lowercase form, not the caller's spelling.
	 */
	override val keys get() = underlying.keys
	override val size get() = underlying.size
	override val values get() = underlying.values

	override fun containsKey(key: String) = underlying.containsKey(Ascii.toLowerCase(key))
	override fun containsValue(value: V) = underlying.containsValue(value)
	override fun get(key: String) = underlying[Ascii.toLowerCase(key)]
	override fun isEmpty() = underlying.isEmpty()
	operator fun plus(pair: Pair<String, V>) = CaseInsensitiveMap<V>().also {
		it.underlying.putAll(underlying)
		it.underlying += Ascii.toLowerCase(pair.first) to pair.second
	}
	operator fun plus(other: CaseInsensitiveMap<V>) = CaseInsensitiveMap<V>().also {
		it.underlying.putAll(underlying)
		// When a key is in both maps, the value from other wins.
		it.underlying.putAll(other.underlying)
	}
	operator fun minus(key: String) = CaseInsensitiveMap<V>().also {
		it.underlying.putAll(underlying)
		it.underlying -= Ascii.toLowerCase(key)
	}
	override fun toString(): String {
		return underlying.toString()
	}
	override fun equals(other: Any?): Boolean {
		// Only another CaseInsensitiveMap can be equal, so a plain Map holding the same entries
		// compares unequal.
		return underlying == (other as? CaseInsensitiveMap<*>)?.underlying
	}
	override fun hashCode(): Int {
		return underlying.hashCode()
	}

	companion object {
		fun <V> of(vararg entries: Pair<String, V>) = fromPairs(entries.asIterable())
		/**
		 * Later pairs overwrite earlier ones that match ignoring case, so of("A" to 1, "a" to 2)
		 * holds "a" to 2.
		 */
		fun <V> fromPairs(entries: Iterable<Pair<String, V>>) = CaseInsensitiveMap<V>().also { m ->
			entries.forEach { (k, v) -> m.underlying += Ascii.toLowerCase(k) to v }
		}
		fun <V> copyFrom(map: Map<String, V>) = CaseInsensitiveMap<V>().also {
			it.underlying += map.entries.map { Ascii.toLowerCase(it.key) to it.value }
		}
	}
}
