/*
 * Tests assorted helpers: relative-time text, Base64 output length, rounding-up division and small
 * string utilities.
 */
package shortwave.util

import java.time.Duration
import java.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class UtilTest {
    @Test
    fun computeRelativeTimeTruncatesToLargestUnit() {
        // Under a second, and negative durations, read "now". Larger durations truncate to the
        // largest whole unit: 90 minutes is 1 hour, 20 days is 2 weeks (20/7) and 400 days is 1
        // year.
        assertEquals("now", computeRelativeTime(Duration.ofMillis(999)))
        assertEquals("now", computeRelativeTime(Duration.ofMinutes(-5)))
        assertEquals("1 hour ago", computeRelativeTime(Duration.ofMinutes(90)))
        assertEquals("2 weeks ago", computeRelativeTime(Duration.ofDays(20)))
        assertEquals("1 year ago", computeRelativeTime(Duration.ofDays(400)))
    }

    @Test
    fun base64EncodingSizeMatchesEncoder() {
        // Sizes 0 to 7 cover every remainder modulo 3, and so every padding length.
        for (size in 0..7) {
            assertEquals(Base64.getEncoder().encodeToString(ByteArray(size)).length, base64EncodingSize(size))
        }
    }

    @Test
    fun ceilDivRoundsUp() {
        assertEquals(4, 7 ceilDiv 2)
        assertEquals(3, 6 ceilDiv 2)
        // -7/2 is -3.5, whose ceiling is -3.
        assertEquals(-3, -7 ceilDiv 2)
    }

    @Test
    fun stringHelpers() {
        // ASCII letters and digits become x, while '-' and 'é' stay.
        assertEquals("xxxx-xé", pseudoAnonymizeString("Ab12-zé"))
        assertEquals(2, "aa1a".countWhile { it == 'a' })
        assertNull(parseTimeZone("Not/AZone"))
        assertEquals("Europe/Paris", parseTimeZone("Europe/Paris")!!.id)
        // exists on a null receiver is false without running the predicate.
        assertFalse(null.exists { _: String -> true })
    }
}
