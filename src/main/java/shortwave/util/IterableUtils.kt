/*
 * Small extension and top-level helpers over Kotlin collections. Several apply a function that may
 * return null and skip or drop the null results. Others rebuild lists by reordering, padding
 * between neighbours, merging adjacent elements or grouping them, and two fold items into a Guava
 * Table or a tally map. The functions share no state and do not call each other, apart from one
 * intersperse overload forwarding to the other. splitAt returns subList views, and intersperse
 * hands back the receiver itself when it has at most one element.
 */
package shortwave.util

import com.google.common.collect.HashBasedTable
import com.google.common.collect.Table

fun <T, U> Iterable<T>.firstNotNull(func: (T) -> U?): U? {
    for (e in this) {
        // Elvis with continue skips elements whose result is null, so the first non-null result
        // ends the loop; e.g. over [1, 2, 3] with { if (it > 1) it * 10 else null } it returns 20.
        return func(e) ?: continue
    }
    return null
}

fun <K, V> mapOfNotNullValues(vararg entries: Pair<K, V?>): Map<K, V> = buildMap<K, V> {
    for ((k, v) in entries) {
        if (v != null) {
            set(k, v)
        }
    }
}

fun <T, U : Any> Iterable<T>.lastNotNull(func: (T) -> U?): U? {
    // reversed() copies the elements into a new reversed list before searching from the end.
    for (e in reversed()) {
        return func(e) ?: continue
    }
    return null
}

fun <T, U> List<T>.lastNotNullWithIndex(func: (Int, T) -> U?): U? {
    for (i in indices.reversed()) {
        return func(i, get(i)) ?: continue
    }
    return null
}

fun <T> List<T>.splitAt(idx: Int): Pair<List<T>, List<T>> {
    // Both halves are views backed by this list; idx must lie in 0..size, so splitAt(0) gives an
    // empty first half and the whole list as the second.
    return subList(0, idx) to subList(idx, size)
}

fun <E, K, V> Iterable<E>.associateNotNull(fn: (E) -> Pair<K, V>?): Map<K, V> {
    return mapNotNull(fn).toMap()
}

fun <K, V> Iterable<K>.associateWithNotNull(fn: (K) -> V?): Map<K, V> {
    return mapNotNull {
        fn(it)?.let { v ->
            it to v
        }
    }.toMap()
}

fun <K, V> Array<out K>.associateWithNotNull(fn: (K) -> V?): Map<K, V> {
    return mapNotNull {
        fn(it)?.let { v ->
            it to v
        }
    }.toMap()
}

fun <K1, K2 : Any, V> Map<K1, V>.mapKeysNotNull(fn: (Map.Entry<K1, V>) -> K2?): Map<K2, V> {
    return entries.mapNotNull { e ->
        fn(e)?.let { it to e.value }
    }.toMap()
}

fun <K, V1, V2 : Any> Map<K, V1>.mapValuesNotNull(fn: (Map.Entry<K, V1>) -> V2?): Map<K, V2> {
    return entries.mapNotNull { e ->
        fn(e)?.let { e.key to it }
    }.toMap()
}

fun <K, V> Iterable<Pair<K, V>>.grouped(): Map<K, List<V>> = this.groupBy({ it.first }, { it.second })

fun <T> List<T>.uniqueByLastOccurrence(): List<T> {
    val seen = mutableSetOf<T>()
    // Walking backwards, seen.add is true only at an element's last occurrence in original order;
    // e.g. [a, b, a, c] becomes [b, a, c].
    return asReversed().filter { seen.add(it) }.asReversed()
}

fun <T> List<T>.intersperse(value: T): List<T> = intersperse { value }

fun <T> List<T>.intersperse(value: () -> T): List<T> {
    if (this.size <= 1) {
        return this
    }

    // n items need n - 1 separators, hence 2n - 1 slots; value() is invoked once per gap, so each
    // separator can be a fresh object.
    val buf = ArrayList<T>(this.size * 2 - 1)
    var first = true
    for (item in this) {
        if (!first) {
            buf += value()
        }
        buf += item
        first = false
    }
    return buf
}

fun <T> Iterable<T>.intersperseMany(value: (T, T) -> Collection<T>): List<T> {
    val iter = this.iterator()
    if (!iter.hasNext()) {
        return listOf()
    }

    var prev = iter.next()
    val buf = ArrayList<T>()

    while (iter.hasNext()) {
        val next = iter.next()

        buf += prev
        // Separators depend on the elements on both sides of the gap and may be empty; the final
        // element is appended after the loop.
        buf += value(prev, next)

        prev = next
    }
    buf += prev
    return buf
}

/**
 * Distill the sequence based on a binary combiner
 * function: adjacent elements are merged while
 * [tryCombine] returns a non-null result.
 */
fun <T> Iterable<T>.combineAdjacent(tryCombine: (T, T) -> T?): List<T> {
    val iter = this.iterator()
    if (!iter.hasNext()) {
        return listOf()
    }

    val combinedElements = mutableListOf<T>()

    var currentElement = iter.next()
    while (iter.hasNext()) {
        val nextElement = iter.next()
        // A merged value stays current and may absorb later elements; with a combiner returning a
        // + b when b == a + 1, [1, 2, 5] yields [3, 5].
        val combined = tryCombine(currentElement, nextElement)
        if (combined != null) {
            currentElement = combined
        } else {
            combinedElements += currentElement
            currentElement = nextElement
        }
    }
    combinedElements += currentElement

    return combinedElements
}

/**
 * Groups *adjacent* elements with equal keys into lists,
 * keeping the order of the elements.
 */
fun <T, K> groupAdjacent(items: Iterable<T>, keySelector: (T) -> K): List<Pair<K, List<T>>> {
    val iter = items.iterator()
    if (!iter.hasNext()) {
        return listOf()
    }

    val first = iter.next()
    val buffer = mutableListOf(first)
    var bufferKey = keySelector(first)

    val output = mutableListOf<Pair<K, List<T>>>()
    while (iter.hasNext()) {
        val item = iter.next()
        val key = keySelector(item)

        // Keys are compared with equals, so [a1, a2, b1, a3] keyed by letter gives (a, [a1, a2]),
        // (b, [b1]), (a, [a3]); toList snapshots the buffer before it is cleared for reuse.
        if (bufferKey != key) {
            output += bufferKey to buffer.toList()
            buffer.clear()
        }
        bufferKey = key
        buffer += item
    }
    output += bufferKey to buffer

    return output
}

/**
 * @param c second collection
 * @return a list with corresponding tuples of T and U
 *
 * @throws IllegalArgumentException if collections sizes **do not** match
 */
infix fun <T, U> Collection<T>.zipStrict(c: Collection<U>): Collection<Pair<T, U>> {
    // Without this check zip would silently truncate to the shorter collection.
    require(this.size == c.size)
    return this.zip(c)
}

fun <T, K1, K2, V> Iterable<T>.tabulate(fn: (T) -> Triple<K1, K2, V>): Table<K1, K2, V> {
    val out = HashBasedTable.create<K1, K2, V>()
    for (item in this) {
        val (k1, k2, v) = fn(item)
        // A later item with the same row and column keys replaces the earlier value.
        out.put(k1, k2, v)
    }
    return out
}

fun <T, K> Iterable<T>.tally(block: TallyBuilder<K>.(T) -> Unit): Map<K, Int> {
    val builder = TallyBuilder<K>()
    for (item in this) {
        // The block runs once per item with the same builder as receiver; the map is produced by
        // freeze only after every item is seen.
        builder.block(item)
    }
    return builder.freeze()
}
