// Stand-in for Firebase Cloud Messaging's client. Its tokens come from Google's servers, which
// can't be reached here: a token exists only once a run or a test issues one (`emesso`), as the
// push service would for this install. Only the members that the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {

    /** The issued token, or a failure while the push service has issued none. */
    val token: Task<String>
        get() = emesso.let { if (it != null) Task(it, null) else Task(null, IOException("SERVICE_NOT_AVAILABLE")) }

    companion object {
        private val istanza = FirebaseMessaging()

        /** The token that the push service issued for this install; none until one is issued. */
        @Volatile
        var emesso: String? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = istanza
    }
}
