@file:JvmName("MainActivityKt")

package shortwave.android.ui

import androidx.fragment.app.Fragment

import shortwave.android.base.Config

/**
 * Null while detached. A host other than MainActivity throws on the cast.
 */
internal val Fragment.config: Config?
    get() {
        val activity = this.activity as MainActivity? ?: return null
        return activity.config
    }
