/*
 * Launches MainActivity as a normal start, passing the url system property on as the url extra,
 * and prints the page the WebView loaded and what the bridge's info() returns; it asserts nothing.
 */
package it.pellefen.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, with Robolectric as the phone:
 * `mvn -q test -Dtest=Avvio [-Durl=https://...]` launches MainActivity (the URL, if given, in the
 * extra "url") and prints the page its WebView loaded and the bridge's info().
 */
@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test
    fun avviaLApp() {
        val intent = Intent(Intent.ACTION_MAIN)
        // A blank -Durl= counts as no URL.
        System.getProperty("url")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("url", it) }
        val attivita = avvia(intent).get()
        println("Pagina caricata: " + shadowOf(attivita.web).lastLoadedUrl)
        println("FPNativo.info(): " + attivita.ponte.info())
    }
}
