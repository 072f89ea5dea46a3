/*
 * Tests list helpers: merging and grouping neighbouring elements, inserting separators, keeping
 * last copies, strict zipping, not-null searches, tables and tallies.
 */
package shortwave.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class IterableUtilsTest {
    @Test
    fun combineAdjacentFoldsRunsLeftToRight() {
        // A non-null result replaces both neighbours, and null keeps them apart. a+ab gives ab,
        // and ab+abc gives abc. abc+x gives null, so abc stays and x starts anew; then x+xy gives
        // xy.
        val merged = listOf("a", "ab", "abc", "x", "xy").combineAdjacent { left, right ->
            right.takeIf { it.startsWith(left) }
        }
        assertEquals(listOf("abc", "xy"), merged)
        // The first 1,1 merges, but the last 1 is not adjacent to it and stays separate: [1, 2,
        // 1].
        assertEquals(listOf(1, 2, 1), listOf(1, 1, 2, 1).combineAdjacent { a, b -> a.takeIf { a == b } })
        assertEquals(emptyList<Int>(), emptyList<Int>().combineAdjacent { a, _ -> a })
    }

    @Test
    fun groupAdjacentKeepsEachRunApart() {
        // Groups follow runs, not keys: 5 is odd like 1 and 3, but it forms its own group after
        // the even run.
        val groups = groupAdjacent(listOf(1, 3, 2, 4, 5)) { it % 2 }
        assertEquals(listOf(1 to listOf(1, 3), 0 to listOf(2, 4), 1 to listOf(5)), groups)
        assertEquals(emptyList<Pair<Int, List<Int>>>(), groupAdjacent(emptyList<Int>()) { it })
    }

    @Test
    fun intersperseCallsValuePerGap() {
        var made = 0
        // The value function runs once per gap. Three elements have two gaps, which get 10 and
        // then 11.
        assertEquals(listOf(1, 10, 2, 11, 3), listOf(1, 2, 3).intersperse { 10 + made++ })
        val single = listOf(1)
        assertSame(single, single.intersperse(0))
        assertEquals(listOf(1, 5, 5, 2), listOf(1, 2).intersperseMany { _, _ -> listOf(5, 5) })
    }

    @Test
    fun uniqueByLastOccurrenceKeepsLastCopy() {
        // Elements keep the position of their last copy: b at 1, c at 3, a at 4.
        assertEquals(listOf("b", "c", "a"), listOf("a", "b", "a", "c", "a").uniqueByLastOccurrence())
    }

    @Test
    fun zipStrictRequiresEqualSizes() {
        assertEquals(listOf(1 to "a", 2 to "b"), listOf(1, 2) zipStrict listOf("a", "b"))
        assertThrows(IllegalArgumentException::class.java) { listOf(1, 2) zipStrict listOf("a") }
    }

    @Test
    fun notNullSearchesStopAtFirstHit() {
        val asked = mutableListOf<Int>()
        assertEquals("2", listOf(1, 2, 3).firstNotNull { asked += it; it.takeIf { it >= 2 }?.toString() })
        // The search stops at 2, so 3 is never asked.
        assertEquals(listOf(1, 2), asked)
        assertEquals(3, listOf(1, 2, 3).lastNotNull { it.takeIf { it % 2 == 1 } })
        assertEquals(2 to "c", listOf("a", "b", "c").lastNotNullWithIndex { i, s -> (i to s).takeIf { i != 1 } })
        assertEquals(mapOf(1 to "1"), listOf(1, 2).associateWithNotNull { it.toString().takeIf { _ -> it == 1 } })
        assertEquals(mapOf("a" to 1), mapOfNotNullValues("a" to 1, "b" to null))
    }

    @Test
    fun tabulateAndTallyCount() {
        val table = listOf("ab", "ac").tabulate { Triple(it[0], it[1], it) }
        assertEquals("ac", table.get('a', 'c'))
        val counts = listOf("x", "y", "x").tally<String, String> { increment(it); incrementBy("all", 2) }
        // x is counted twice and y once, while "all" gets 2 for each of the three elements,
        // totalling 6.
        assertEquals(mapOf("x" to 2, "y" to 1, "all" to 6), counts)
    }
}
