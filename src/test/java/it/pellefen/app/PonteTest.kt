/*
 * Checks the object that MainActivity registers in its WebView as FPNativo. Each test starts the
 * activity and uses apri to set which page is current. It calls the bridge's methods directly and
 * reads the script then run in the page or the activity started. Rubrica and emesso are reset
 * before each test, since both are shared companion state. The notice permission is granted so
 * only the test that denies it sees a request.
 */
package it.pellefen.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PonteTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepara() {
        FirebaseMessaging.emesso = null
        Rubrica.righe = listOf()
        Rubrica.rotta = false
        Robolectric.setupContentProvider(Rubrica::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * token arrives already quoted for JavaScript: '' for none, or a JSON string.
     */
    private fun tokenPronto(token: String) = "window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto($token)"

    @Test
    fun notificheDalPonteSoloPerLaPaginaFidata() {
        val a = avvia().get()
        val ponte = a.ponte
        // While pay.portale.example is current, every call gives nothing: token is empty, the
        // state is {}, and no script runs and no settings screen opens.
        a.apri("https://pay.portale.example/")
        Notifiche.salvaToken(a, "tok-9")
        assertEquals("", ponte.token())
        assertEquals("{}", ponte.statoNotifiche())
        ponte.chiediNotifiche()
        ponte.apriImpostazioniNotifiche()
        ponte.apriImpostazioniApp()
        assertNull(a.js())
        assertNull(shadowOf(a).nextStartedActivity)

        a.apri("https://app.portale.example/")
        assertEquals("tok-9", ponte.token())
        // Once the app host's page is current, the same calls work, and statoNotifiche is a JSON
        // object with permesso, token and negatoDefinitivo.
        val stato = JSONObject(ponte.statoNotifiche())
        assertTrue(stato.getBoolean("permesso") && stato.getBoolean("token") && !stato.getBoolean("negatoDefinitivo"))
        // The push service has issued no token yet: the waiting page gets ''.
        ponte.chiediNotifiche()
        // idle runs the listener the Task stub posted; a failed token read still answers the page.
        idle()
        assertEquals(tokenPronto("''"), a.js())
        FirebaseMessaging.emesso = "tok-10"
        ponte.chiediNotifiche()
        idle()
        assertEquals(tokenPronto("\"tok-10\""), a.js())

        ponte.apriImpostazioniNotifiche()
        val notifiche = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifiche.action)
        assertEquals(a.packageName, notifiche.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        ponte.apriImpostazioniApp()
        val applicazione = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, applicazione.action)
        // The details screen is opened for this package as a package: URI.
        assertEquals("package:it.pellefen.app", applicazione.dataString)
    }

    @Test
    fun notificheNegateRestanoNegateEPortanoAlleImpostazioni() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = avvia().get()
        // The launch request is answered denied; no page has started, so no script runs.
        a.rispondiAiPermessi(PackageManager.PERMISSION_DENIED)
        assertNull(a.js())
        a.apri("https://app.portale.example/")
        // With notifications off in the manager, a second denial through the bridge sends '' and
        // sets negatoDefinitivo, after which chiediNotifiche opens the notification settings
        // instead of asking.
        shadowOf(a.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        a.ponte.chiediNotifiche()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), a.rispondiAiPermessi(PackageManager.PERMISSION_DENIED))
        assertEquals(tokenPronto("''"), a.js())
        assertTrue(JSONObject(a.ponte.statoNotifiche()).getBoolean("negatoDefinitivo"))
        a.ponte.chiediNotifiche()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun infoDaModelloAndroidEVersioneDellApp() {
        val a = avvia().get()
        val info = JSONObject(a.ponte.info())
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", info.getString("modello"))
        assertEquals(Build.VERSION.RELEASE, info.getString("android"))
        assertEquals(a.packageManager.getPackageInfo(a.packageName, 0).versionName, info.getString("versione"))
    }

    /** The script that called FP.<funzione> in the page, once the read on its own thread is done. */
    private fun MainActivity.consegnato(funzione: String): String {
        // attendi runs the main looper until the script names funzione, failing after about five
        // seconds.
        attendi { js()?.contains(funzione) == true }
        return js()!!
    }

    @Test
    fun contattiLettiDopoIlPermessoEConsegnatiAllaPagina() {
        Rubrica.righe = listOf(arrayOf(1L, Phone.CONTENT_ITEM_TYPE, "Mario Rossi", "+39 333 1234567", Phone.TYPE_MOBILE, null))
        val a = avvia().get()
        a.apri("https://app.portale.example/")
        a.ponte.leggiContatti()
        // leggiContatti first asks for READ_CONTACTS; granting it starts the read.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), a.rispondiAiPermessi(PackageManager.PERMISSION_GRANTED))
        val js = a.consegnato("FP.contattiNativi(")
        // The argument is a JSON string literal holding the JSON text: dropLast(1) removes the
        // closing parenthesis, and wrapping the rest in [ ] lets JSONArray unquote it before it is
        // parsed as an object.
        val json = JSONObject(JSONArray("[" + js.substringAfter("FP.contattiNativi(").dropLast(1) + "]").getString(0))
        assertEquals(1, json.getInt("totale"))
        assertFalse(json.getBoolean("troncato"))
        val mario = json.getJSONArray("contatti").getJSONObject(0)
        assertEquals("Mario Rossi", mario.getString("nome"))
        assertEquals("+39 333 1234567", mario.getJSONArray("telefoni").getString(0))
    }

    @Test
    fun contattiRifiutatiOIllegibiliLoDiconoAllaPagina() {
        val a = avvia().get()
        a.ponte.leggiContatti()
        // With no page started, the call opens no permission request.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        a.apri("https://app.portale.example/")
        // While Android would still show a rationale, a refusal is not lasting, so contattiNegati
        // gets false.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        a.ponte.leggiContatti()
        a.rispondiAiPermessi(PackageManager.PERMISSION_DENIED)
        assertEquals("window.FP && FP.contattiNegati && FP.contattiNegati(false)", a.js())
        // Once Android no longer asks, the page hears of a lasting refusal at once.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false)
        a.ponte.leggiContatti()
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals("window.FP && FP.contattiNegati && FP.contattiNegati(true)", a.js())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Rubrica.rotta = true
        // Granted, but with the broken cursor the read fails, and the page gets contattiErrore
        // once the result is handed back to the main thread.
        a.ponte.leggiContatti()
        assertEquals("window.FP && FP.contattiErrore && FP.contattiErrore()", a.consegnato("contattiErrore"))
    }
}
