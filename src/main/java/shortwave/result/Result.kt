/*
 * Result holds either Ok(value) or Err(err), and its methods transform, chain or unwrap one branch
 * while passing the other through unchanged. Companion helpers build results, wrap a throwing
 * block, or collect a list up to its first error. flatten merges a nested result.
 */
package shortwave.result

import javax.annotation.CheckReturnValue

/**
 * javax.annotation.CheckReturnValue lets static analysis flag calls whose result is ignored.
 */
@CheckReturnValue
sealed class Result<out T, out E> {
    /**
     * With Err, block receives the error before null is returned; with Ok, block is never called.
     */
    fun okOrNull(block: (E) -> Unit = {}): T? {
        return when (this) {
            is Ok -> value
            is Err -> {
                block.invoke(err)
                null
            }
        }
    }

    fun isOk(): Boolean = this is Ok

    fun isError(): Boolean = !isOk()

    fun errOrNull() = when (this) {
        is Ok -> null
        is Err -> err
    }

    fun unwrap(): T = when (this) {
        is Ok -> value
        is Err -> {
            when (err) {
                is RuntimeException -> throw err
                is Throwable -> throw IllegalStateException("unwrap() on Err(@${err.javaClass.simpleName})", err)
                else -> error("unwrap() on Err($err)")
            }
        }
    }

    inline fun <TT, EE> transform(ok: (T) -> TT, err: (E) -> EE): Result<TT, EE> = when (this) {
        is Ok -> Ok(ok(value))
        is Err -> Err(err(this.err))
    }

    inline fun <TT> mapResult(fn: (T) -> TT): Result<TT, E> = when (this) {
        is Ok -> Ok(fn(value))
        is Err -> Err(err)
    }

    inline fun <EE> mapErr(fn: (E) -> EE): Result<T, EE> = when (this) {
        is Ok -> Ok(value)
        is Err -> Err(fn(err))
    }

    inline fun <TT> transformResult(fn: (T) -> Result<TT, @UnsafeVariance E>): Result<TT, E> = when (this) {
        is Ok -> fn(value)
        is Err -> Err(err)
    }

    inline fun <EE> transformErr(fn: (E) -> Result<@UnsafeVariance T, EE>): Result<T, EE> = when (this) {
        is Ok -> Ok(value)
        is Err -> fn(err)
    }

    inline fun unwrapOr(block: (E) -> @UnsafeVariance T): T = when (this) {
        is Ok -> value
        is Err -> block(err)
    }

    /**
     * Keeps only success or failure; the Ok value is dropped and replaced by Unit.
     */
    fun asSideEffect(): Result<Unit, E> = when (this) {
        is Ok -> Ok(value.let { }) // Uses the value without returning it
        is Err -> Err(err)
    }

    data class Ok<out T>(val value: T) : Result<T, Nothing>()
    data class Err<out E>(val err: E) : Result<Nothing, E>()

    companion object {
        @CheckReturnValue
        fun <E> success(): Result<Unit, E> = Ok(Unit)

        @CheckReturnValue
        fun <T> illegalArg(msg: String): Result<T, Throwable> = Err(IllegalArgumentException(msg))

        /**
         * Catches every Throwable, including Errors, and wraps it in Err.
         */
        @CheckReturnValue
        fun <T> catching(work: () -> T): Result<T, Throwable> = try {
            Ok(work())
        }
        catch (t: Throwable) {
            Err(t)
        }

        @CheckReturnValue
        fun <T, E> all(list: List<Result<T, E>>): Result<List<T>, E> {
            val successList: MutableList<T> = mutableListOf()
            for (res in list) {
                when (res) {
                    is Ok -> successList.add(res.value)
                    is Err -> return Err(res.err)
                }
            }
            return Ok(successList)
        }
    }
}

/**
 * Ok(Ok(v)) becomes Ok(v) and Ok(Err(e)) becomes Err(e); an outer Err passes through unchanged.
 */
inline fun <T, E> Result<Result<T, E>, E>.flatten(): Result<T, E> {
    return when (this) {
        is Result.Ok -> value
        is Result.Err -> Result.Err(err)
    }
}
