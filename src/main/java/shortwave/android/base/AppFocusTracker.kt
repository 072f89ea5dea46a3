package shortwave.android.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes ProcessLifecycleOwner: the app is in the background until it starts and again once it
 * stops.
 */
object AppFocusTracker : LifecycleEventObserver {
    @Volatile
    var isAppInBackground = true
        private set

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> isAppInBackground = false
            Lifecycle.Event.ON_STOP -> isAppInBackground = true
            else -> Unit
        }
    }
}
