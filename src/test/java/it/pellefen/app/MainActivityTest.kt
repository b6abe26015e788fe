/*
 * Drives MainActivity in Robolectric as the platform would. Each test starts the activity through
 * avvia or buildActivity and calls the WebViewClient, WebChromeClient and DownloadListener the
 * activity installed on its WebView. It then reads back through the shadows what was loaded,
 * started or queued. System dialogs are answered with receiveResult. Before each test the push
 * stub's emesso and the notice permission are reset, because both live in state shared across
 * tests.
 */
package it.pellefen.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.util.Pair
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * emesso is a companion var, so a token set by one test would reach the next without this; the
     * grant means only tests that deny the permission see a notice request.
     */
    @Before
    fun nessunTokenNotificheConcesse() {
        FirebaseMessaging.emesso = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun avvioApreLaBaseColPonteEPassaIlTokenAllaPaginaFidata() {
        FirebaseMessaging.emesso = "tok-1"
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Only create() runs here, so no page has started yet; the token reaches the page after
        // apri reports a start and idle runs the listener the Task stub posted.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(BASE, shadowOf(a.web).lastLoadedUrl)
        assertNotNull(a.ponte)
        assertTrue(a.web.settings.userAgentString.endsWith("App/2.0.3"))
        // The channel must exist after create alone, before any message arrives.
        assertNotNull(a.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("fp_notifiche"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // The push service answers once the page has started.
        a.apri(BASE)
        idle()
        assertEquals("tok-1", Notifiche.token(a))
        // The token goes to the page as a guarded call that does nothing if window.FP or the
        // function is missing.
        assertEquals("window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto(\"tok-1\")", a.js())
        // The notice permission is asked once only.
        assertNull(shadowOf(avvia().get()).lastRequestedPermission)
    }

    @Test
    fun linkInterniApronoLaLoroPaginaAllAvvioEInCorsa() {
        // Each avvia builds a fresh activity, so caricato gives the first page that the intent led
        // to.
        fun caricato(intent: Intent) = shadowOf(avvia(intent).get().web).lastLoadedUrl
        // Worked cases: a url extra on pay.portale.example and ACTION_VIEW data on portale.example
        // are both loaded, while an http url falls back to BASE.
        assertEquals("https://pay.portale.example/f/7", caricato(Intent().putExtra("url", "https://pay.portale.example/f/7")))
        assertEquals("https://portale.example/x", caricato(Intent(Intent.ACTION_VIEW, Uri.parse("https://portale.example/x"))))
        // A url extra that doesn't pass leaves the link in the data.
        assertEquals("https://portale.example/y", caricato(Intent(Intent.ACTION_VIEW, Uri.parse("https://portale.example/y"))
            .putExtra("url", "https://altro.example/")))
        assertEquals(BASE, caricato(Intent().putExtra("url", "http://app.portale.example/p")))

        val c = avvia()
        // newIntent on the running activity loads an accepted url, and an outside link leaves the
        // current page loaded.
        c.newIntent(Intent().putExtra("url", "https://app.portale.example/avvisi/3"))
        assertEquals("https://app.portale.example/avvisi/3", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://altro.example/")))
        assertEquals("https://app.portale.example/avvisi/3", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test
    fun navigazioneRestaSoloSuHostInterniEStripe() {
        val a = avvia().get()
        val client = shadowOf(a.web).webViewClient
        // segue is true when shouldOverrideUrlLoading returns false, so the WebView itself follows
        // the URL.
        fun segue(url: String, principale: Boolean = true) = !client.shouldOverrideUrlLoading(a.web, richiesta(url, principale))
        // Host case is ignored, subdomains of stripe.com and stripe.network pass, and a subframe
        // may load any host.
        assertTrue(segue("https://PAY.portale.example/p"))
        assertTrue(segue("https://js.stripe.com/v3"))
        assertTrue(segue("https://m.stripe.network/x"))
        assertTrue(segue("https://altro.example/frame", principale = false))
        assertNull(shadowOf(a).nextStartedActivity)
        // Every other main-frame URL is blocked and handed to Android as ACTION_VIEW with the same
        // data, including http on an internal host; notstripe.com shows the Stripe match needs a
        // dot boundary.
        for (url in listOf("https://altro.example/", "https://notstripe.com/", "http://app.portale.example/",
                "mailto:a@b.it", "tel:+39061234", "whatsapp://send?text=x")) {
            assertFalse(url, segue(url))
            val esterno = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, esterno.action)
            assertEquals(url, esterno.dataString)
        }
        // intent: URLs are blocked and start nothing at all.
        assertFalse(segue("intent://x#Intent;end"))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun senzaAppCheApraIlLinkUnToast() {
        val a = avvia().get()
        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // and the app must turn that into the impossibile_aprire toast.
        shadowOf(a.application).checkActivities(true)
        shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, richiesta("geo:0,0?q=Roma"))
        assertEquals(a.getString(R.string.impossibile_aprire), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun senzaReteRiprovaTornaAllUrlInternoFallito() {
        val a = avvia().get()
        val client = shadowOf(a.web).webViewClient
        val errore = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource (principale false) loads no error page.
        client.onReceivedError(a.web, richiesta("https://app.portale.example/x.js", false), errore)
        assertNull(shadowOf(a.web).lastLoadDataWithBaseURL)
        client.onReceivedError(a.web, richiesta("https://app.portale.example/p?a=1&b=2"), errore)
        // A failed main-frame load shows the offline page, whose Retry link returns to the failed
        // URL. That URL is escaped for JavaScript, then for HTML: p?a=1&b=2 becomes
        // https:\/\/app.portale.example\/p?a=1&amp;b=2 inside &quot; quotes.
        val pagina = shadowOf(a.web).lastLoadDataWithBaseURL.data
        assertTrue(pagina.contains("Nessuna connessione"))
        assertTrue(pagina, pagina.contains("location.href=&quot;https:\\/\\/app.portale.example\\/p?a=1&amp;b=2&quot;\">Riprova"))
        // A failure on an outside host sends Retry to BASE instead.
        client.onReceivedError(a.web, richiesta("https://altro.example/"), errore)
        assertTrue(shadowOf(a.web).lastLoadDataWithBaseURL.data.contains("location.href=&quot;https:\\/\\/app.portale.example\\/&quot;"))
    }

    @Test
    fun indietroNellaStoriaPoiInBackground() {
        val a = avvia().get()
        // With two history entries, the first back goes to BASE inside the WebView; the second,
        // with no history left, moves the task to the back rather than finishing the activity.
        shadowOf(a.web).pushEntryToHistory(BASE)
        shadowOf(a.web).pushEntryToHistory("https://app.portale.example/p")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(BASE, a.web.url)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
    }

    @Test
    fun downloadInternoInCodaConCookieEUserAgentGliAltriFuori() {
        val a = avvia().get()
        CookieManager.getInstance().setCookie(BASE, "sessione=abc")
        val scarica = shadowOf(a.web).downloadListener
        // The download request must carry the cookie set for BASE and the user agent the WebView
        // reported, and must take its file name from the Content-Disposition header.
        scarica.onDownloadStart("https://app.portale.example/doc/1", "UA/1", "attachment; filename=\"rapporto.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val richiesta = shadowOf(dm.getRequest(0))
        assertTrue(richiesta.requestHeaders.contains(Pair("Cookie", "sessione=abc")))
        assertTrue(richiesta.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertTrue(richiesta.destination.toString().endsWith("/Download/rapporto.pdf"))
        assertEquals(a.getString(R.string.download_avviato, "rapporto.pdf"), ShadowToast.getTextOfLatestToast())

        // A download from an outside host is not queued but opened with ACTION_VIEW.
        scarica.onDownloadStart("https://altro.example/f.pdf", "UA/1", null, "application/pdf", 10)
        assertEquals(1, dm.requestCount)
        assertEquals("https://altro.example/f.pdf", shadowOf(a).nextStartedActivity.dataString)
    }

    /**
     * Gives the parameters a page's file input would give: accepted types, single or multiple
     * choice, and capture.
     */
    private fun parametri(tipi: Array<String>, molti: Boolean = false, cattura: Boolean = false) =
        object : FileChooserParams() {
            override fun getMode() = if (molti) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = tipi
            override fun isCaptureEnabled() = cattura
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }

    @Test
    fun caricamentoOffreIlSelettoreGiustoERendeIFileSceltiOLoScatto() {
        // One test: FileProvider keeps the first cacheDir it saw, and each Robolectric test has its own.
        val a = avvia().get()
        val chrome = shadowOf(a.web).webChromeClient
        var scelti: List<String>? = null
        val risposta = ValueCallback<Array<Uri>> { uri -> scelti = uri?.map { it.toString() } }
        // scegli returns the intent the app started for a result; contenuto takes the picker
        // intent wrapped in the chooser's EXTRA_INTENT.
        fun scegli(parametri: FileChooserParams): Intent {
            chrome.onShowFileChooser(a.web, risposta, parametri)
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        fun contenuto(selettore: Intent) = selettore.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

        val immagini = scegli(parametri(arrayOf("image/*"), molti = true))
        assertEquals("image/*", contenuto(immagini).type)
        assertTrue(contenuto(immagini).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
            (immagini.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).action)
        val due = ClipData.newRawUri("", Uri.parse("content://f/1")).apply { addItem(ClipData.Item(Uri.parse("content://f/2"))) }
        shadowOf(a).receiveResult(immagini, Activity.RESULT_OK, Intent().apply { clipData = due })
        assertEquals(listOf("content://f/1", "content://f/2"), scelti)

        val immaginiEPdf = scegli(parametri(arrayOf("image/png", ".pdf")))
        assertEquals("*/*", contenuto(immaginiEPdf).type)
        assertEquals(listOf("image/*", "application/pdf"), contenuto(immaginiEPdf).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertNotNull(immaginiEPdf.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(a).receiveResult(immaginiEPdf, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/3")))
        assertEquals(listOf("content://f/3"), scelti)

        val qualsiasi = scegli(parametri(arrayOf(".docx")))
        assertEquals("*/*", contenuto(qualsiasi).type)
        assertNull(qualsiasi.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(a).receiveResult(qualsiasi, Activity.RESULT_CANCELED, null)
        assertNull(scelti)

        // With capture set, the camera intent is started directly, writing to a FileProvider URI;
        // the loop runs once with three bytes written, giving that URI, and once with nothing
        // written, giving null.
        for (scatto in listOf(byteArrayOf(1, 2, 3), null)) {
            val camera = scegli(parametri(arrayOf("image/*"), cattura = true))
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("it.pellefen.app.fileprovider", foto.authority)
            scatto?.let { byte -> a.contentResolver.openOutputStream(foto)!!.use { it.write(byte) } }
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
            // An empty file is a shot that the camera never took.
            assertEquals(scatto?.let { listOf(foto.toString()) }, scelti)
        }
    }

    @Test
    fun posizioneSoloPerOriginiInterneColPermessoDiAndroid() {
        val a = avvia().get()
        val chrome = shadowOf(a.web).webChromeClient
        val risposte = mutableListOf<Boolean>()
        val risposta = GeolocationPermissions.Callback { _, concesso, _ -> risposte += concesso }
        // An outside origin is refused at once, with no request to Android.
        chrome.onGeolocationPermissionsShowPrompt("https://altro.example", risposta)
        // Coarse is answered denied both times and fine denied then granted, giving false then
        // true, so either permission is enough.
        for (esito in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            chrome.onGeolocationPermissionsShowPrompt("https://app.portale.example", risposta)
            assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                a.rispondiAiPermessi(PackageManager.PERMISSION_DENIED, esito))
        }
        // With coarse already granted, the app answers without asking, which is why no
        // rispondiAiPermessi follows.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://pay.portale.example", risposta)
        assertEquals(listOf(false, false, true, true), risposte)
    }

    @Test
    fun ritornoAvvisaLaPaginaFidataEIlWebViewSopravviveAllaRicreazione() {
        val c = avvia()
        val a = c.get()
        // Only a page on the app host gets the resume call; after pay.portale.example no script
        // runs.
        a.apri("https://pay.portale.example/")
        c.pause().resume()
        assertNull(a.js())
        a.apri("https://app.portale.example/pratiche/9")
        shadowOf(a.web).pushEntryToHistory("https://app.portale.example/pratiche/9")
        c.pause().resume()
        assertEquals("window.FP && FP.nativoRipreso && FP.nativoRipreso()", a.js())
        // After recreation the WebView must be back on the page in its history, not on BASE.
        c.recreate()
        assertEquals("https://app.portale.example/pratiche/9", shadowOf(c.get().web).lastLoadedUrl)
    }
}
