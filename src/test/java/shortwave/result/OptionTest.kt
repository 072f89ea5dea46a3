/*
 * Checks Option's edge cases. Some(null) counts as present yet still yields null, even over a
 * fallback, and ofNullable(null) gives the None singleton. Fallbacks apply only to None, and
 * ifPresent runs only for Some.
 */
package shortwave.result

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OptionTest {
    @Test
    fun someNullIsPresentButYieldsNull() {
        val someNull: Option<String?> = Some(null)
        assertTrue(someNull.isPresent())
        assertNull(someNull.orNull())
        assertNull(someNull.orElse("fallback"))
        assertSame(None, Option.ofNullable<String>(null))
        assertFalse(None.isPresent())
    }

    @Test
    fun fallbacksOnlyWhenEmpty() {
        val none: Option<String> = None
        assertEquals("fallback", none.orElse("fallback"))
        // The block throws if run, so passing proves unwrapOr leaves it unevaluated for Some.
        assertEquals("value", Some("value").unwrapOr { throw AssertionError("evaluated") })
        assertEquals("computed", none.unwrapOr { "computed" })
        val seen = mutableListOf<String>()
        Some("x").ifPresent { seen += it }
        none.ifPresent { seen += it }
        assertEquals(listOf("x"), seen)
    }
}
