/*
 * Accumulates per-key integer counts in mutable holders, and freeze copies the current values into
 * a new map that later increments leave unchanged.
 */
package shortwave.util

class TallyBuilder<K> {
  private val counts = mutableMapOf<K, IntRef>()

  fun increment(key: K) {
    incrementBy(key, inc = 1)
  }

  fun incrementBy(key: K, inc: Int) {
    // A new key starts at 0, so a negative inc can drive it below zero.
    val ref = counts.getOrPut(key) { IntRef(0) }
    ref.element = ref.element + inc
  }

  fun freeze(): Map<K, Int> {
    return counts.mapValues { it.value.element }
  }

  private data class IntRef(var element: Int)
}
