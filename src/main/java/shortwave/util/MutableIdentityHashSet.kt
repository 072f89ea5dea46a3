/*
 * Set that compares elements by reference identity through an IdentityHashMap, so equal but
 * distinct objects are all kept.
 */
package shortwave.util

import java.util.Collections
import java.util.IdentityHashMap

/** Does not call equals or hashCode */
class MutableIdentityHashSet<V> : MutableSet<V> by Collections.newSetFromMap(IdentityHashMap<V, Boolean>()) {

  companion object {
    fun <T> copyFrom(toCopy: Iterable<T>): MutableIdentityHashSet<T> =
      MutableIdentityHashSet<T>().apply { addAll(toCopy) }
  }
}
