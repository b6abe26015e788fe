package it.pellefen.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Il servizio che riceve le notifiche da FCM.
 *
 * L'avviso lo disegna Notifiche.mostra(), con titolo, testo e indirizzo presi
 * dai dati del messaggio o, in mancanza, dal suo blocco "notification".
 */
class Messaggi : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Notifiche.salvaToken(this, token)

    override fun onMessageReceived(messaggio: RemoteMessage) {
        val d = messaggio.data
        // The data payload wins over the notification block, which wins over the app name.
        val titolo = d["titolo"] ?: messaggio.notification?.title ?: getString(R.string.app_name)
        val testo = d["testo"] ?: messaggio.notification?.body ?: ""
        // Messages with the same "id" share a notification slot and replace each other. Without an
        // id, the timestamp makes each notice separate.
        Notifiche.mostra(this, titolo, testo, d["url"], (d["id"] ?: System.currentTimeMillis().toString()).hashCode())
    }
}
