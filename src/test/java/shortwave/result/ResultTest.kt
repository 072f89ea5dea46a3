/*
 * Tests Result's helpers: how unwrap reports each kind of error, how all and catching collect
 * results, and how each transform touches only its own side.
 */
package shortwave.result

import java.io.IOException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ResultTest {
    @Test
    fun unwrapRethrowsRuntimeExceptionsAndWrapsOtherErrors() {
        assertEquals(1, Result.Ok(1).unwrap())

        val runtime = IllegalArgumentException("bad")
        // A RuntimeException error is rethrown as the very same instance.
        assertSame(runtime, assertThrows(IllegalArgumentException::class.java) { Result.Err(runtime).unwrap() })

        val checked = IOException("disk")
        // An IOException is not a RuntimeException, so it comes back inside an
        // IllegalStateException. Its message names the error's simple class after @, and its cause
        // is the same instance.
        val wrapped = assertThrows(IllegalStateException::class.java) { Result.Err(checked).unwrap() }
        assertEquals("unwrap() on Err(@IOException)", wrapped.message)
        assertSame(checked, wrapped.cause)

        // An error that is not a Throwable appears in the message through its string form, "code
        // 7" here.
        val plain = assertThrows(IllegalStateException::class.java) { Result.Err("code 7").unwrap() }
        assertEquals("unwrap() on Err(code 7)", plain.message)
    }

    @Test
    fun allStopsAtFirstError() {
        assertEquals(Result.Ok(listOf(1, 2)), Result.all(listOf(Result.Ok(1), Result.Ok(2))))
        // Only the first Err, "a", is returned; "b" is never reported.
        assertEquals(Result.Err("a"), Result.all(listOf(Result.Ok(1), Result.Err("a"), Result.Err("b"))))
    }

    @Test
    fun catchingCapturesThrowable() {
        assertEquals(Result.Ok(3), Result.catching { 3 })
        val error = StackOverflowError()
        // StackOverflowError is an Error, not an Exception, so catching captures any Throwable.
        assertEquals(Result.Err(error), Result.catching { throw error })
    }

    @Test
    fun flattenKeepsInnerOrOuterError() {
        assertEquals(Result.Ok(1), Result.Ok(Result.Ok(1)).flatten())
        assertEquals(Result.Err("inner"), Result.Ok(Result.Err("inner")).flatten())
        assertEquals(Result.Err("outer"), (Result.Err("outer") as Result<Result<Int, String>, String>).flatten())
    }

    @Test
    fun okOrNullRunsBlockOnlyOnError() {
        val seen = mutableListOf<String>()
        assertEquals(1, Result.Ok(1).okOrNull { seen += "ok" })
        // The block runs only for Err and receives the error, so seen ends up holding just "e".
        assertNull(Result.Err("e").okOrNull { seen += it })
        assertEquals(listOf("e"), seen)
    }

    @Test
    fun transformsTouchOnlyTheirSide() {
        val ok: Result<Int, String> = Result.Ok(2)
        val err: Result<Int, String> = Result.Err("e")
        assertEquals(Result.Ok(4), ok.mapResult { it * 2 })
        assertEquals(err, err.mapResult { it * 2 })
        assertEquals(Result.Err(1), err.mapErr { it.length })
        // transformErr can turn an Err into Ok, and transformResult can turn an Ok into Err. On an
        // Err, asSideEffect keeps the error as it is.
        assertEquals(Result.Ok(0), err.transformErr { Result.Ok(0) })
        assertEquals(Result.Err("odd"), ok.transformResult { Result.Err("odd") })
        assertEquals(Result.Err("e"), err.asSideEffect())
        assertEquals(5, err.unwrapOr { 5 })
    }
}
