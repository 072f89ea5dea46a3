package shortwave.android.base

import com.google.android.gms.tasks.Task

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the task completes: its result, its exception thrown, or a CancellationException
 * when the task was cancelled.
 */
suspend fun <T> Task<T>.await(): T {
    if (!isComplete) {
        suspendCancellableCoroutine { continuation -> addOnCompleteListener { continuation.resume(Unit) } }
    }
    if (isCanceled) throw CancellationException("Task $this was cancelled")
    exception?.let { throw it }
    return result
}
