package shortwave.result

/**
 * The present case of Option; as a data class, two Somes are equal when their values are equal.
 */
data class Some<out T>(val value: T) : Option<T>()
