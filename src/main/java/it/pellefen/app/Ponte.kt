package it.pellefen.app

import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Il ponte tra la pagina e l'app: i "comandi" che la pagina puo' chiamare.
 * Quasi tutti rispondono solo a una pagina fidata.
 */
class Ponte(private val attivita: MainActivity) {

    /**
     * Da' il token di questo telefono, solo a una pagina fidata.
     * Altrimenti, o senza notifiche attive, una stringa vuota.
     */
    @JavascriptInterface
    fun token(): String {
        // A page that is not trusted gets the same empty string as a phone without a token.
        if (!attivita.paginaFidata()) return ""
        // Senza il permesso di mostrare avvisi il token non serve.
        if (!NotificationManagerCompat.from(attivita).areNotificationsEnabled()) return ""
        return Notifiche.token(attivita) ?: ""
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so anything touching the
     * activity or UI is posted to the main thread.
     */
    @JavascriptInterface
    fun chiediNotifiche() {
        if (!attivita.paginaFidata()) return
        // The call returns at once, before the permission request has been answered.
        attivita.runOnUiThread { attivita.chiediNotifiche() }
    }

    /** Lo stato delle notifiche in JSON, "{}" per una pagina non fidata. */
    @JavascriptInterface
    fun statoNotifiche(): String {
        if (!attivita.paginaFidata()) return "{}"
        return attivita.statoNotifiche().toString()
    }

    @JavascriptInterface
    fun apriImpostazioniNotifiche() {
        if (!attivita.paginaFidata()) return
        attivita.runOnUiThread { attivita.apriImpostazioniNotifiche() }
    }

    @JavascriptInterface
    fun apriImpostazioniApp() {
        if (!attivita.paginaFidata()) return
        attivita.runOnUiThread { attivita.apriImpostazioniApp() }
    }

    @JavascriptInterface
    fun leggiContatti() {
        if (!attivita.paginaFidata()) return
        // Nothing is returned here. The call only schedules the read on the main thread.
        attivita.runOnUiThread { attivita.leggiContatti() }
    }

    /** Modello del telefono, versione di Android e dell'app. */
    @JavascriptInterface
    fun info(): String = JSONObject()
        .put("modello", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("android", Build.VERSION.RELEASE)
        .put("versione", "2.0.3")
        .toString()
}
