/*
 * Hosts one WebViewFragment and passes incoming intents to it. onCreate loads Config before
 * committing the fragment, so attached fragments can read it through Fragment.config. The fragment
 * is saved under one bundle key and fetched back on recreation, so the restored instance is
 * reused.
 */
package shortwave.android.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit

import shortwave.android.R
import shortwave.android.base.Config

class MainActivity : AppCompatActivity(R.layout.main_activity) {
    internal lateinit var config: Config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // A smallest width of 600dp is the cutoff: a device reporting 411 gets the portrait
        // branch, while one reporting 800 may rotate.
        if (resources.configuration.smallestScreenWidthDp >= 600) {
            // Allow rotation for tablets
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            // Force portrait mode on phones
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // This must run before the fragment commit, because the lateinit field throws if it is
        // read before it is assigned.
        config = Config.loadFromManifest(this)

        // A fragment is looked up only when there is saved state, and null otherwise leads to a
        // new fragment below.
        val fragment = if (savedInstanceState != null) supportFragmentManager.getFragment(savedInstanceState, SAVED_FRAGMENT) else null
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            // If the saved entry is missing or is not a WebViewFragment, a fresh one replaces
            // whatever the container holds.
            replace(
                R.id.fragment_container_view,
                if (fragment == null || fragment !is WebViewFragment) WebViewFragment() else fragment
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container_view)
        if (fragment != null) {
            supportFragmentManager.putFragment(outState, SAVED_FRAGMENT, fragment)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // An intent is dropped when the container holds no WebViewFragment or when the intent is
        // null.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container_view) as? WebViewFragment ?: return
        val newIntent = intent ?: return
        fragment.handleIntent(newIntent)
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        private const val SAVED_FRAGMENT = "WEBVIEW_FRAGMENT_TAG"
    }
}

/**
 * Yields null while the fragment has no activity, such as before attach or after detach.
 */
internal val Fragment.config: Config?
    get() {
        val activity = this.activity as MainActivity? ?: return null
        return activity.config
    }
