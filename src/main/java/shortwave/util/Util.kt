/*
 * Standalone helpers for sizes, random IDs, elapsed-time text, zone parsing, character classes and
 * small extensions, sharing no state beyond the ordered unit table.
 */
package shortwave.util

import com.google.common.base.CharMatcher
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.random.Random

const val KILOBYTE: Int = 1024

const val MEGABYTE: Int = 1024 * 1024

private const val CROCKFORD_CHAR_SET = "0123456789abcdefghjkmnpqrstvwxyz"

fun generateCrockfordsBase32(length: Int): String {
  return buildString(length) {
    repeat(length) {
      append(CROCKFORD_CHAR_SET.random())
    }
  }
}

fun base64EncodingSize(numBytes: Int): Int {
  // Each started group of 3 bytes takes 4 characters: 10 bytes gives ceil(3.33) = 4 groups, so 16
  // characters.
  return ceil(numBytes / 3.0).toInt() * 4
}

/**
 * Insertion order runs from largest to smallest unit, so computeRelativeTime reports the largest
 * unit with a nonzero count.
 */
private val timeUnitMap = LinkedHashMap<Long, String>().apply {
  put(TimeUnit.DAYS.toMillis(365), "year")
  put(TimeUnit.DAYS.toMillis(30), "month")
  put(TimeUnit.DAYS.toMillis(7), "week")
  put(TimeUnit.DAYS.toMillis(1), "day")
  put(TimeUnit.HOURS.toMillis(1), "hour")
  put(TimeUnit.MINUTES.toMillis(1), "min")
  put(TimeUnit.SECONDS.toMillis(1), "sec")
}

val ALPHA_NUM_CHAR_MATCHER: CharMatcher = CharMatcher.inRange('a', 'z').or(CharMatcher.inRange('0', '9'))
  .or(CharMatcher.inRange('A', 'Z'))

val UPPER_HEX_CHAR_MATCHER: CharMatcher = CharMatcher.inRange('A', 'F').or(CharMatcher.inRange('0', '9'))

val LOWER_HEX_CHAR_MATCHER: CharMatcher = CharMatcher.inRange('a', 'f').or(CharMatcher.inRange('0', '9'))

fun computeRelativeTime(duration: Duration): String {
  for ((time, unit) in timeUnitMap) {
    // Integer division truncates, so 90 minutes against the hour entry gives 1 and the result is
    // "1 hour ago".
    val count = duration.toMillis() / time
    if (count > 0) {
      return buildString {
        append(count)
        append(" ")
        append(unit)
        append(if (count > 1) "s" else "")
        append(" ago")
      }
    }
  }

  // Reached for durations under one second, negative ones included.
  return "now"
}

fun parseTimeZone(timeZone: String): ZoneId? {
  return try {
    ZoneId.of(timeZone)
  } catch (e: Exception) {
    // Any failure, such as an unknown or malformed zone ID, yields null.
    null
  }
}

fun pseudoAnonymizeString(input: String): String {
  return ALPHA_NUM_CHAR_MATCHER.replaceFrom(input, 'x')
}

/** Counts the leading characters that satisfy [pred]. */
fun String.countWhile(pred: (Char) -> Boolean): Int {
  var count = 0
  for (c in this) {
    if (!pred(c)) break
    count++
  }
  return count
}

fun <T> T?.exists(predicate: (T) -> Boolean): Boolean {
  return this != null && predicate(this)
}

fun Random.nextDuration(bound: Duration): Duration {
  // nextLong(bound) draws from 0 up to bound exclusive and throws unless bound is positive.
  return bound.toMillis().let(this::nextLong).let { Duration.ofMillis(it) }
}

fun Random.nextDuration(lo: Duration, hi: Duration): Duration {
  // lo is inclusive, hi exclusive, and hi must exceed lo.
  return nextLong(lo.toMillis(), hi.toMillis()).let { Duration.ofMillis(it) }
}

/**
 * For 7 ceilDiv 2, -7 floorDiv 2 is -4, which negates to 4.
 */
infix fun Int.ceilDiv(y: Int): Int {
  // Rounds up by negating the floor division of the negated dividend.
  return (-this).floorDiv(y).unaryMinus()
}
