/*
 * Sets up process-wide state at application start. It registers AppFocusTracker on the process
 * lifecycle and installs an HTTP response cache under the app's cache directory.
 */
package shortwave.android.ui

import android.app.Application
import android.net.http.HttpResponseCache
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import java.io.File
import java.io.IOException

import shortwave.android.base.AppFocusTracker
import shortwave.util.MEGABYTE

class ShortwaveApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppFocusTracker)

        try {
            val httpCacheDir = File(this.cacheDir, "http")
            // 50 MiB = 52,428,800 bytes.
            val httpCacheSize = (50 * MEGABYTE).toLong()
            HttpResponseCache.install(httpCacheDir, httpCacheSize)
        } catch (e: IOException) {
            // A failed install is only logged, so startup continues without the cache.
            Log.e("SW", "HTTP response cache installation failed: $e")
        }
    }
}
