/*
 * An optional value that is either Some(value) or the None object. Each accessor branches on which
 * one it holds, and ofNullable maps null to None, e.g. ofNullable(5) is Some(5).
 */
package shortwave.result

sealed class Option<out T> {
    fun orElse(o: @UnsafeVariance T) = when (this) {
        is Some -> value
        None -> o
    }

    fun orNull() = when (this) {
        is Some -> value
        None -> null
    }

    fun isPresent() = this != None

    fun ifPresent(block: (T) -> Unit) {
        if (this is Some) {
            block(value)
        }
    }

    inline fun unwrapOr(block: () -> @UnsafeVariance T): T = when (this) {
        is Some -> value
        None -> block()
    }

    companion object {
        fun <T> ofNullable(value: T?): Option<T> {
            return if (value == null) None else Some(value)
        }
    }
}
