// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
// which needs Google's servers: only the members the app calls. The registration token is made once
// for this install (process) and kept.
package com.google.firebase.messaging

import android.util.Base64

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private val registrationToken: String = ByteArray(32).let {
        SecureRandom().nextBytes(it)
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val defaultInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = defaultInstance
    }
}
