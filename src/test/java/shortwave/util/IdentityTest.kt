/*
 * Tests that Identity compares wrapped instances, not contents, and that TypeSafeString values
 * order and print by their raw text whatever their subclass.
 */
package shortwave.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityTest {
    @Test
    fun identityComparesInstances() {
        // Building from a char array gives a new instance each time, unlike a literal, which may
        // be interned.
        val a = String(charArrayOf('x'))
        val b = String(charArrayOf('x'))
        assertNotEquals(Identity(a), Identity(b))
        assertEquals(Identity(a), Identity(a))
        assertEquals(2, setOf(Identity(a), Identity(b), Identity(a)).size)
        assertEquals(2, MutableIdentityHashSet.copyFrom(listOf(a, b, a)).size)
    }

    @Test
    fun typeSafeStringsOrderByRawText() {
        class Email(override val raw: String) : TypeSafeString()
        class Name(override val raw: String) : TypeSafeString()
        assertTrue(Email("b") > Name("a"))
        assertEquals("a", Name("a").toString())
    }
}
