/*
 * Describes a set change as disjoint add and remove sets, built directly or as the difference
 * between two sets.
 */
package shortwave.util

data class SetMutation<T>(val toAdd: Set<T> = emptySet(), val toRemove: Set<T> = emptySet()) {
  init {
    // Throws IllegalArgumentException if any element is both added and removed.
    require(toAdd.intersect(toRemove).isEmpty())
  }

  val isEmpty get() = toAdd.isEmpty() && toRemove.isEmpty()

  val isNotEmpty get() = !isEmpty

  companion object {
    private val EMPTY = SetMutation<Any>(emptySet(), emptySet())

    fun <T> empty(): SetMutation<T> {
      @Suppress("UNCHECKED_CAST")
      return EMPTY as SetMutation<T>
    }

    fun <T> add(vararg toAdd: T) = SetMutation(toAdd.toSet(), emptySet())

    fun <T> remove(vararg toRemove: T) = SetMutation(emptySet(), toRemove.toSet())

    /**
     * From {1,2} to {2,3} gives toAdd {3} and toRemove {1}.
     */
    fun <T> delta(from: Set<T>, to: Set<T>) = SetMutation(to - from, from - to)
  }
}
