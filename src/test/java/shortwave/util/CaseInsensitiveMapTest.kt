/*
 * Tests that CaseInsensitiveMap folds only ASCII letters, stores keys folded and lets a later
 * duplicate win. It also checks that + and - return new maps, that equality holds only with other
 * case-insensitive maps, and that the mutable map folds on every write.
 */
package shortwave.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaseInsensitiveMapTest {
    @Test
    fun foldsAsciiCaseOnly() {
        val map = CaseInsensitiveMap.of("Content-Type" to 1, "ÄRGER" to 2)
        assertEquals(1, map["content-TYPE"])
        assertTrue(map.containsKey("CONTENT-TYPE"))
        // Keys are stored lower-cased, but only ASCII letters change. "ÄRGER" becomes "Ärger", so
        // a lookup of "ärger" misses.
        assertEquals(setOf("content-type", "Ärger"), map.keys)
        assertNull(map["ärger"])
    }

    @Test
    fun laterPairWinsAndCopiesLeaveOriginal() {
        val map = CaseInsensitiveMap.fromPairs(listOf("a" to 1, "A" to 2))
        // "a" and "A" fold to one key, and the later pair's value, 2, is kept.
        assertEquals(mapOf("a" to 2), map.entries.associate { it.key to it.value })
        val plus = map + ("A" to 3)
        assertEquals(3, plus["a"])
        assertEquals(2, map["a"])
        assertTrue((plus - "A").isEmpty())
        assertEquals(3, (map + CaseInsensitiveMap.copyFrom(mapOf("A" to 3)))["a"])
    }

    @Test
    fun equalOnlyToCaseInsensitiveMaps() {
        assertEquals(CaseInsensitiveMap.of("A" to 1), CaseInsensitiveMap.of("a" to 1))
        // A plain map with the same content is not equal.
        assertNotEquals(CaseInsensitiveMap.of("a" to 1), mapOf("a" to 1))
    }

    @Test
    fun mutableMapFoldsOnEveryWrite() {
        val map = MutableCaseInsensitiveMap<Int>()
        map["Host"] = 1
        map.putAll(mapOf("HOST" to 2, "Accept" to 3))
        assertEquals(mapOf("host" to 2, "accept" to 3), map.toMap())
        assertEquals(3, map.remove("ACCEPT"))
        assertFalse(map.containsKey("accept"))
    }
}
