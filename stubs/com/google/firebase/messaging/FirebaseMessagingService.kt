// Stand-in for Firebase Cloud Messaging's service: the Android service that the push service
// hands new tokens and messages to. No push server runs here, so nothing calls it but a run or a
// test, as the push service would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Never dispatches pushes itself, unlike Firebase; callers invoke handlers directly.
 */
abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(messaggio: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
