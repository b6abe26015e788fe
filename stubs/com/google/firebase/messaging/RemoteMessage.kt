// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as the push service delivers it,
// its data and its optional notification block. Only the members that the app reads.
package com.google.firebase.messaging

/**
 * Takes its data directly, unlike Firebase, which builds it from a Bundle.
 */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {

    class Notification(val title: String?, val body: String?)
}
