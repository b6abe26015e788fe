/*
 * Checks the push service Messaggi: each test creates it through Robolectric.setupService, feeds
 * it tokens and RemoteMessages, and reads the posted notices through the shadow
 * NotificationManager. The notice permission is granted before each test; the second test denies
 * it at the end to check that nothing more is posted.
 */
package it.pellefen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MessaggiTest {

    private val servizio by lazy { Robolectric.setupService(Messaggi::class.java) }
    private val avvisi get() = shadowOf(servizio.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun permesso() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun pushDiventaAvvisoCheApreLaSuaPagina() {
        servizio.onNewToken("tok-12")
        assertEquals("tok-12", Notifiche.token(servizio))

        val dati = mapOf("titolo" to "Pratica", "testo" to "Inviata", "url" to "https://app.portale.example/pratiche/9", "id" to "p9")
        servizio.onMessageReceived(RemoteMessage(dati))
        // Both messages share the id p9, and only one notice remains, with the later text.
        servizio.onMessageReceived(RemoteMessage(dati + ("testo" to "Firmata")))
        val avviso = avvisi.single()
        assertEquals(Notifiche.CANALE, avviso.channelId)
        assertEquals(R.drawable.ic_notifica, avviso.smallIcon.resId)
        assertEquals(servizio.getColor(R.color.verde), avviso.color)
        assertEquals("Pratica", avviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Firmata", avviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The notice's tap intent, given to a new MainActivity, must load the message's url.
        val tocco = shadowOf(avviso.contentIntent).savedIntent
        val pagina = Robolectric.buildActivity(MainActivity::class.java, tocco).create().get()
        assertEquals("https://app.portale.example/pratiche/9", shadowOf(pagina.web).lastLoadedUrl)
    }

    @Test
    fun senzaDatiTitoloDalBloccoNotificaOppureIlNomeDellApp() {
        // With no data, the title and text come from the notification block, or else the app name
        // and an empty text; the clock moves a second between messages that carry no id, and both
        // notices must remain.
        servizio.onMessageReceived(RemoteMessage(mapOf(), RemoteMessage.Notification("Avviso", "Corpo")))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        servizio.onMessageReceived(RemoteMessage(mapOf()))
        assertEquals(setOf("Avviso" to "Corpo", servizio.getString(R.string.app_name) to ""),
            avvisi.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // With the permission denied, the message posts nothing, so the count stays at 2.
        servizio.onMessageReceived(RemoteMessage(mapOf("titolo" to "Muto")))
        assertEquals(2, avvisi.size)
    }
}
