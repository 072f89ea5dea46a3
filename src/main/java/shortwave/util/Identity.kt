package shortwave.util

/** Wraps a value for equality-comparison using identity. */
data class Identity<T>(val value: T) {
	override fun equals(other: Any?): Boolean {
		// Equal only when both wrap the same instance, whatever value.equals says.
		return other is Identity<*> && value === other.value
	}

	/**
	 * Matches identity equality, so hash-based collections stay consistent.
	 */
	override fun hashCode() = System.identityHashCode(value)
}
