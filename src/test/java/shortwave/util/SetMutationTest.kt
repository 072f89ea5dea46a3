/*
 * Tests SetMutation, a pair of added and removed sets that may not share an element: how it is
 * applied, derived from two sets, composed and filtered by type.
 */
package shortwave.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SetMutationTest {
    @Test
    fun refusesElementBothAddedAndRemoved() {
        assertThrows(IllegalArgumentException::class.java) { SetMutation(setOf(1, 2), setOf(2)) }
        assertTrue(SetMutation.empty<Int>().isEmpty)
    }

    @Test
    fun applyToAddsThenRemoves() {
        // Adding 3 and removing 2 from {1, 2} gives {1, 3}.
        assertEquals(setOf(1, 3), SetMutation(setOf(3), setOf(2)).applyTo(setOf(1, 2)))
        assertEquals(SetMutation(setOf("c"), setOf("a")), SetMutation.delta(setOf("a", "b"), setOf("b", "c")))
    }

    @Test
    fun composeLetsOtherMutationWin() {
        val first = SetMutation(setOf(1, 2), setOf(3))
        val second = SetMutation(setOf(3), setOf(1))
        // On a conflict the argument wins. 3 is added by second and 1 is removed by second, giving
        // adds {2, 3} and removes {1}. In reverse, first's adds 1 and removes 3 win.
        assertEquals(SetMutation(setOf(2, 3), setOf(1)), first.compose(second))
        assertEquals(SetMutation(setOf(1, 2), setOf(3)), second.compose(first))
    }

    @Test
    fun filterIsInstanceKeepsSubtypeOnBothSides() {
        val mixed = SetMutation<Any>(setOf(1, "a"), setOf(2.0, "b"))
        assertEquals(SetMutation(setOf("a"), setOf("b")), mixed.filterIsInstance<String>())
    }
}
