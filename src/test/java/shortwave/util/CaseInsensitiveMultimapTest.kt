/*
 * Tests CaseInsensitiveMultimap, which keeps every value under a folded key in insertion order,
 * duplicates included. Adding or removing through the immutable map returns a copy, equality
 * compares the value order per key, and the mutable variant folds keys on every write.
 */
package shortwave.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CaseInsensitiveMultimapTest {
    @Test
    fun keepsValueOrderAndDuplicatesUnderFoldedKey() {
        val map = CaseInsensitiveMultimap.of("Accept" to "a", "ACCEPT" to "b", "accept" to "a")
        // Three spellings fold into one key, keeping values in insertion order with the duplicate
        // "a": [a, b, a].
        assertEquals(listOf("a", "b", "a"), map["aCCept"].toList())
        // keys() counts a key once per value, giving 3 for this key.
        assertEquals(3, map.keys().count("accept"))
        assertTrue("ACCEPT" to "b" in map)
        assertEquals(listOf("a", "b", "a", "a"), (map + ("Accept" to "a"))["accept"].toList())
        // A missing key gives an empty collection, not null.
        assertTrue(map["missing"].isEmpty())
    }

    @Test
    fun withoutAllCopiesOnlyWhenKeyPresent() {
        val map = CaseInsensitiveMultimap.of("a" to 1, "b" to 2)
        // When no key matches, the same instance comes back with no copy. Otherwise a copy is made
        // and the original keeps both entries.
        assertSame(map, map.withoutAll("c"))
        assertEquals(CaseInsensitiveMultimap.of("b" to 2), map.withoutAll("A"))
        assertEquals(2, map.size())
    }

    @Test
    fun equalityFollowsValueOrder() {
        assertEquals(CaseInsensitiveMultimap.of("A" to 1, "a" to 2), CaseInsensitiveMultimap.of("a" to 1, "a" to 2))
        // The same values in a different order under one key are not equal.
        assertNotEquals(CaseInsensitiveMultimap.of("a" to 1, "a" to 2), CaseInsensitiveMultimap.of("a" to 2, "a" to 1))
    }

    @Test
    fun mutableMultimapFoldsOnEveryWrite() {
        val map = MutableCaseInsensitiveMultimap<Int>()
        assertTrue(map.put("X-Id", 1))
        map.putAll("X-ID", listOf(2, 3))
        map.putAll(listOf("x-id" to 4))
        map.putAll(CaseInsensitiveMultimap.of("X-iD" to 5))
        assertEquals(listOf(1, 2, 3, 4, 5), map["x-id"].toList())
        // Removing one value returns true only if it was there. removeAll returns the remaining
        // values in order, [1, 2, 4, 5].
        assertTrue(map.remove("X-ID", 3))
        assertFalse(map.remove("X-ID", 9))
        assertEquals(listOf(1, 2, 4, 5), map.removeAll("x-Id").toList())
        assertTrue(map.isEmpty())
        assertEquals(CaseInsensitiveMultimap.of("k" to 1), CaseInsensitiveMultimap.copyFrom(MutableCaseInsensitiveMultimap<Int>().apply { put("K", 1) }))
    }
}
