/*
 * Runs a web application in a full-screen WebView inside one activity, and decides for each
 * navigation, download and permission prompt whether it stays in the WebView or goes to another
 * app. The inner Client class rewrites hostCorrente at every page start and finish. paginaFidata
 * compares that host with the main host before the FCM token, the resume signal or contacts are
 * handed to the page as JavaScript calls on window.FP. The notification, contacts, location and
 * file-chooser flows each register an activity-result launcher while the activity is constructed,
 * and they park the pending WebView callback in a field until the result arrives. Flags kept in
 * the Notifiche.PREFS shared preferences record, across launches, whether a permission was already
 * asked or looks permanently refused.
 */
package it.pellefen.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * L'app è la pagina web, in un WebView a schermo intero.
 *
 * Regole:
 * - restano nel WebView solo gli host interni (app., pay., nudo) e i domini Stripe;
 *   le altre navigazioni della pagina principale si aprono nel browser del sistema;
 * - accetta i cookie e abilita la geolocalizzazione per gli host interni;
 * - espone un'interfaccia nativa minima ("FPNativo") alla pagina.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate; because it is lateinit, onResume checks isInitialized before touching
     * it.
     */
    private lateinit var web: WebView
    /**
     * Pending answer for the page's file input, held from onShowFileChooser until the sceltaFile
     * result. Every path hands it a value once and then nulls it, and onDestroy passes null so a
     * chooser still open is cancelled.
     */
    private var callbackFile: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the empty temp file handed to the camera by intentFoto; sceltaFile reads it
     * as a last resort and then clears it.
     */
    private var uriFoto: Uri? = null
    /**
     * Geolocation answer and origin parked while the system location dialog is open;
     * permessoPosizione answers and clears both.
     */
    private var callbackPosizione: GeolocationPermissions.Callback? = null
    private var originePosizione: String? = null
    /**
     * True from chiediNotifiche until inviaTokenAllaPagina reaches an outcome. Only while it is
     * set does a refusal or a token failure reach the page as an empty token, and only then can a
     * permanent refusal be recorded.
     */
    private var attesaNotifiche = false
    /**
     * Prevents two contact-reading threads at once; it is read and written only on the UI thread.
     */
    private var contattiInLettura = false

    /** Host della pagina caricata, aggiornato a ogni navigazione. */
    @Volatile
    var hostCorrente: String = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        Notifiche.creaCanale(this)
        // Content is drawn behind the status and navigation bars; the insets listener below pads
        // it back into view.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Colore di sfondo del contenitore: evita il flash grigio prima del primo paint.
        val scuro = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // In dark mode the container matches the dark background that the offline page uses under
        // prefers-color-scheme.
        val radice = FrameLayout(this).apply {
            setBackgroundColor(if (scuro) Color.parseColor("#0E1512") else Color.WHITE)
        }
        web = WebView(this)
        radice.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(radice)
        // Dark bar icons on the white background and light icons on the dark one, so the bars stay
        // readable.
        WindowCompat.getInsetsController(window, radice).apply {
            isAppearanceLightStatusBars = !scuro
            isAppearanceLightNavigationBars = !scuro
        }

        // Barre di sistema e tastiera fuori dal WebView (edge-to-edge).
        ViewCompat.setOnApplyWindowInsetsListener(radice) { v, insets ->
            val i = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout())
            // The combined insets take the largest value per side. For example, a 48 px navigation
            // bar with a 900 px keyboard open pads the bottom by 900, so the WebView shrinks above
            // the keyboard.
            v.setPadding(i.left, i.top, i.right, i.bottom)
            // Consuming the insets stops the WebView from receiving and applying them a second
            // time.
            WindowInsetsCompat.CONSUMED
        }

        WebView.setWebContentsDebuggingEnabled(false)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // With multiple windows off, window.open and target=_blank links load in this same
            // WebView, and shouldOverrideUrlLoading filters them.
            setSupportMultipleWindows(false)
            // The getter returns the default user agent, so the app token is appended to it rather
            // than replacing it.
            userAgentString = "$userAgentString FirmaPagaApp/2.0.3"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Cookies set by frames of other domains, such as the Stripe hosts kept in the
            // WebView, are accepted as well.
            setAcceptThirdPartyCookies(web, true)
        }

        // The page reaches the bridge object as window.FPNativo; the bridge is built around this
        // activity.
        web.addJavascriptInterface(Ponte(this), "FPNativo")
        web.webViewClient = Client()
        web.webChromeClient = Chrome()
        // Every download goes through scarica, which keeps only https internal URLs inside the
        // app.
        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            scarica(url, userAgent, contentDisposition, mimetype)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When there is no history, the task moves to the background instead of finishing,
                // so the WebView and its page stay alive.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // After recreation, such as a rotation, the history saved in onSaveInstanceState is
        // restored instead of reloading the start page.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(urlIniziale(intent))
        }

        // Token FCM: salvato e passato alla pagina fidata se le notifiche sono attive.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) {
                // The token is saved even when it cannot be delivered. If it arrives before the
                // first onPageStarted, hostCorrente is still empty and the page is not called.
                Notifiche.salvaToken(this, token)
                // JSONObject.quote turns the token into a JavaScript string literal, so quotes
                // inside it cannot break the call.
                if (paginaFidata() &&
                    NotificationManagerCompat.from(this).areNotificationsEnabled()
                ) eseguiNellaPagina("window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto(${JSONObject.quote(token)})")
            }
        }

        // Su Android 13+ il permesso notifiche si chiede una sola volta all'avvio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE).getBoolean("chiesto_permesso", false)
        ) {
            // The flag is written before the dialog opens, so this automatic request happens at
            // most once per installation. Its result reaches inviaTokenAllaPagina with
            // attesaNotifiche false, so the page is told nothing on a refusal.
            getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE).edit().putBoolean("chiesto_permesso", true).apply()
            permessoNotifiche.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later getIntent calls return this one.
        setIntent(intent)
        // Only an https internal URL from the new intent is loaded; anything else leaves the
        // current page as it is.
        urlDaIntent(intent)?.let { web.loadUrl(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Writes the cookie store to disk, so a session survives if the process is killed while in
        // the background.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        // Avvisa la pagina fidata che l'app è tornata in primo piano.
        if (::web.isInitialized && paginaFidata()) {
            // Injected only when paginaFidata is true; the script does nothing if the page lacks
            // FP.nativoRipreso.
            eseguiNellaPagina("window.FP && FP.nativoRipreso && FP.nativoRipreso()")
        }
    }

    override fun onDestroy() {
        callbackFile?.onReceiveValue(null)
        callbackFile = null
        super.onDestroy()
    }

    private fun urlBase(): String = "https://app.portale.example/"

    private fun urlIniziale(intent: Intent?): String = urlDaIntent(intent) ?: urlBase()

    /** URL interno passato dall'intent (extra "url" o deep link), se valido. */
    private fun urlDaIntent(intent: Intent?): String? {
        if (intent == null) return null
        val candidati = listOfNotNull(intent.getStringExtra("url"), intent.dataString)
        return candidati.firstOrNull { Uri.parse(it).scheme.equals("https", true) && eInterno(Uri.parse(it).host) }
    }

    /** Host della PWA: nel WebView. Tutto il resto: nel browser del sistema. */
    fun eInterno(host: String?): Boolean {
        // A null host is never internal.
        host ?: return false
        // Matching is exact and ignores case, so a subdomain such as x.app.portale.example is not
        // internal, unlike the suffix rule in eStripe.
        return host.lowercase() in hostInterni
    }

    /** Gli host serviti dal server: quello principale più quelli extra. */
    private val hostInterni: Set<String> by lazy {
        val principale = "app.portale.example"
        // Splitting gives two extra hosts, so the set holds three. Entries are trimmed and
        // lowercased, and empty ones, such as those from a trailing comma, are dropped.
        val extra = "pay.portale.example,portale.example".split(",")
        (listOf(principale) + extra).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    }

    /** Domini Stripe (stripe.com, *.stripe.com, *.stripe.network): restano nel WebView. */
    private fun eStripe(host: String?): Boolean {
        host ?: return false
        val h = host.lowercase()
        // The leading dot in the suffixes keeps look-alikes out: api.stripe.com matches, while
        // notstripe.com does not.
        return h == "stripe.com" || h.endsWith(".stripe.com") || h.endsWith(".stripe.network")
    }

    /**
     * Only the main host counts here. pay.portale.example and the bare domain stay in the WebView
     * but never receive tokens, contacts or the resume call.
     */
    fun paginaFidata(): Boolean = hostCorrente == "app.portale.example"

    private fun apriEsterno(uri: Uri) {
        try {
            // When no app handles the URI, ActivityNotFoundException is caught and a toast is
            // shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.impossibile_aprire, Toast.LENGTH_SHORT).show()
        }
    }

    // ------------------------------------------------------------------ Ponte / notifiche

    fun chiediNotifiche() {
        // Set first, so that every branch below ends in an inviaTokenAllaPagina call that sees a
        // pending request.
        attesaNotifiche = true
        // Below Android 13 there is no runtime permission. The page gets the state as it is right
        // now, not after the user returns from Settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                // Niente popup a runtime: sotto Android 13 i permessi si gestiscono in quella schermata.
                apriImpostazioniNotifiche()
            }
            inviaTokenAllaPagina()
            return
        }
        when (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            PackageManager.PERMISSION_GRANTED -> {
                // The permission can be granted while notifications are switched off for the app,
                // and only Settings can turn them back on.
                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    apriImpostazioniNotifiche()
                }
                inviaTokenAllaPagina()
            }
            else -> {
                // The rationale check alone returns false both before the first request and after
                // a permanent refusal; the stored flag tells these two cases apart.
                val daTempoNegato = getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE)
                    .getBoolean("negato_definitivo", false)
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && daTempoNegato) {
                    // Negato definitivamente: l'unica via è l'app Impostazioni.
                    apriImpostazioniNotifiche()
                    inviaTokenAllaPagina()
                } else {
                    permessoNotifiche.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * The granted flag is ignored, because inviaTokenAllaPagina reads the real state again.
     */
    private val permessoNotifiche = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> inviaTokenAllaPagina() }

    fun apriImpostazioniNotifiche() {
        try {
            // If the notification settings screen cannot be opened, the general app details screen
            // is tried instead.
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        } catch (e: Exception) {
            apriImpostazioniApp()
        }
    }

    fun apriImpostazioniApp() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
        } catch (e: Exception) { /* nessuna app Impostazioni accessibile */ }
    }

    @Throws(JSONException::class)
    fun statoNotifiche(): JSONObject {
        val abilitate = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val concesso = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val daTempoNegato = getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE)
            .getBoolean("negato_definitivo", false)
        // A refusal counts as permanent when notifications are off but the permission is granted,
        // because only Settings can help then. For example, on Android 12 with notifications
        // switched off, concesso is true, so negatoDefinitivo is true. It also counts as permanent
        // after a recorded refusal that the system will no longer ask about.
        val definitivo = !abilitate && (concesso ||
            (daTempoNegato && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)))
        return JSONObject()
            .put("permesso", abilitate)
            .put("token", !Notifiche.token(this).isNullOrBlank())
            .put("negatoDefinitivo", definitivo)
    }

    fun inviaTokenAllaPagina() {
        val abilitate = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // Recorded only when this call follows a request from chiediNotifiche, and only when the
        // system will no longer show the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !abilitate && attesaNotifiche &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            // Il consenso era appena stato chiesto ed è stato negato senza possibilità di richiederlo.
            getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE).edit().putBoolean("negato_definitivo", true).apply()
        }
        if (!abilitate) {
            // An empty token tells a waiting page that the request ended without notifications.
            if (attesaNotifiche) eseguiNellaPagina("window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto('')")
            attesaNotifiche = false
            return
        }
        // Notifications are on, so any earlier permanent-refusal flag no longer applies.
        getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE).edit().remove("negato_definitivo").apply()
        // The token task completes asynchronously; its listeners run on the main thread.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    Notifiche.salvaToken(this, token)
                    // The host is checked again when the token arrives, because the page may have
                    // changed in the meantime.
                    if (paginaFidata()) {
                        eseguiNellaPagina("window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto(${JSONObject.quote(token)})")
                    }
                }
                attesaNotifiche = false
            }
            .addOnFailureListener {
                if (attesaNotifiche) eseguiNellaPagina("window.FP && FP.tokenNativoPronto && FP.tokenNativoPronto('')")
                attesaNotifiche = false
            }
    }

    private fun eseguiNellaPagina(js: String) {
        // evaluateJavascript must run on the UI thread, and callers may be on other threads. The
        // host is not checked here; callers that need the check call paginaFidata first.
        runOnUiThread { if (!isFinishing) web.evaluateJavascript(js, null) }
    }

    // ------------------------------------------------------------------ Contatti

    /** Chiamata da Ponte: legge la rubrica dopo il permesso e consegna l'esito alla pagina
     *  fidata tramite FP.contattiNativi / FP.contattiErrore / FP.contattiNegati. */
    fun leggiContatti() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted, no dialog is shown and no flag is touched.
            leggiContattiInBackground()
            return
        }
        val prefs = getSharedPreferences(Notifiche.PREFS, MODE_PRIVATE)
        // Before the first request the rationale is also false, so the contatti_chiesto flag is
        // needed to recognise a permanent refusal.
        val daTempoNegato = prefs.getBoolean("contatti_chiesto", false) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
        if (daTempoNegato) {
            // true tells the page that only Settings can grant access now.
            eseguiNellaPagina("window.FP && FP.contattiNegati && FP.contattiNegati(true)")
            return
        }
        // Segna la richiesta prima del popup.
        prefs.edit().putBoolean("contatti_chiesto", true).apply()
        // The result arrives in permessoContatti.
        permessoContatti.launch(Manifest.permission.READ_CONTACTS)
    }

    private fun leggiContattiInBackground() {
        // A second request while a read is running is dropped; the page gets only the result of
        // the running read.
        if (contattiInLettura) return
        contattiInLettura = true
        val resolver = contentResolver
        Thread {
            // Contatti.leggi runs off the UI thread; any exception becomes null and is reported as
            // FP.contattiErrore.
            val json = try { Contatti.leggi(resolver, Contatti.LIMITE) } catch (e: Exception) { null }
            runOnUiThread {
                contattiInLettura = false
                // Checked at delivery time, so if the user has left the main host while reading,
                // the result is discarded.
                if (isFinishing || !paginaFidata()) return@runOnUiThread
                // The JSON text is passed as a string literal, so the page receives a string that
                // it must parse itself.
                val js = if (json == null) "window.FP && FP.contattiErrore && FP.contattiErrore()"
                    else "window.FP && FP.contattiNativi && FP.contattiNativi(${stringaJs(json)})"
                web.evaluateJavascript(js, null)
            }
        }.start()
    }

    /**
     * On a refusal, the flag passed to the page is true when the system will not show the dialog
     * again.
     */
    private val permessoContatti = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concesso ->
        if (concesso) leggiContattiInBackground()
        else eseguiNellaPagina("window.FP && FP.contattiNegati && FP.contattiNegati(" +
            (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) + ")")
    }

    private fun stringaJs(s: String): String =
        JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    // ------------------------------------------------------------------ Download / file

    private fun scarica(url: String, userAgent: String?, contentDisposition: String?, mime: String?) {
        val uri = Uri.parse(url)
        if (!uri.scheme.equals("https", true) || !eInterno(uri.host)) { apriEsterno(uri); return }
        try {
            // The name is derived from the URL, the Content-Disposition header and the MIME type,
            // and it is used both as the title and as the file name.
            val nome = URLUtil.guessFileName(url, contentDisposition, mime)
            // DownloadManager does not share the WebView's cookies, so the session cookie and user
            // agent for this URL are copied onto the request.
            val richiesta = DownloadManager.Request(uri)
                .apply { CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) } }
                .apply { userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) } }
                .setTitle(nome)
                .apply { mime?.takeIf { it.isNotBlank() }?.let { setMimeType(it) } }
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
            // If enqueuing throws, for example on a bad destination, the catch below hands the URL
            // to the browser instead.
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(richiesta)
            Toast.makeText(this, getString(R.string.download_avviato, nome), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            apriEsterno(uri)
        }
    }

    private fun intentFoto(): Intent? = try {
        val dir = File(cacheDir, "foto").apply { mkdirs() }
        // I file temporanei della camera non restano indefinitamente (niente foto "sospese").
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 2 * 24 * 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        // createTempFile picks a unique name such as foto_<random>.jpg and creates the file empty,
        // which is what fotoValida relies on.
        val file = File.createTempFile("foto_", ".jpg", dir)
        // Any failure here, including from getUriForFile, is caught by the try above; the chooser
        // then opens without a camera option.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // Kept as a side effect, so sceltaFile can return the photo when the camera sends back no
        // data.
        uriFoto = uri
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (e: Exception) { null }

    /** La fotocamera salva il file solo a scatto completato: scartiamo l'annullamento. */
    private fun fotoValida(uri: Uri): Boolean = try {
        // A cancelled shot leaves the empty temp file, and an unknown length (-1) also fails the
        // test.
        contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length > 0 } ?: false
    } catch (e: Exception) { false }

    private val sceltaFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { risultato ->
        val callback = callbackFile ?: return@registerForActivityResult
        callbackFile = null
        // The branches are checked in order: a cancelled result; several items via clipData, for
        // example three picks giving three URIs; a single data URI; and finally the camera file,
        // for camera apps that return RESULT_OK with no data.
        val uris: Array<Uri>? = when {
            risultato.resultCode != Activity.RESULT_OK -> null
            (risultato.data?.clipData?.itemCount ?: 0) > 0 -> {
                val clip = risultato.data!!.clipData!!
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            }
            risultato.data?.data != null -> arrayOf(risultato.data!!.data!!)
            uriFoto != null && fotoValida(uriFoto!!) -> arrayOf(uriFoto!!)
            else -> null
        }
        // Cleared in every case, so a later chooser cannot return an old photo.
        uriFoto = null
        callback.onReceiveValue(uris)
    }

    private val permessoPosizione = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { concessi ->
        val ok = concessi.values.any { it }
        // Either coarse or fine location is enough; retain=false means the WebView asks again next
        // time.
        callbackPosizione?.invoke(originePosizione, ok, false)
        callbackPosizione = null
        originePosizione = null
    }

    // ------------------------------------------------------------------ WebChrome

    private inner class Chrome : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
        ): Boolean {
            // A chooser that is still open is cancelled first, because its answer would otherwise
            // be lost when the field is replaced.
            callbackFile?.onReceiveValue(null)
            callbackFile = callback
            val accept = params.acceptTypes.joinToString(",").lowercase()
                .trim(',', ' ').takeIf { it.isNotEmpty() }
            // Solo immagini se ogni tipo accettato è un'immagine.
            val soloImmagini = accept?.split(",")?.all { it.trim().startsWith("image") || it.isBlank() } == true
            // La fotocamera si offre se l'input non ha filtri o accetta immagini.
            val conFoto = accept == null || accept.contains("image")
            val molti = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE

            val contenuto = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (soloImmagini) "image/*" else "*/*"
                // Se l'input accetta sia immagini sia PDF, il selettore li offre entrambi.
                if (!soloImmagini && accept != null && accept.contains("image") && accept.contains("pdf")) {
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, molti)
            }
            // When the temp file cannot be prepared, the chooser is shown without a camera option.
            val fotoIntent = if (conFoto) intentFoto() else null
            val selettore = when {
                // In modalità cattura si apre subito la fotocamera.
                params.isCaptureEnabled && fotoIntent != null -> fotoIntent
                fotoIntent != null -> Intent.createChooser(contenuto, getString(R.string.scegli_file))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(fotoIntent))
                else -> Intent.createChooser(contenuto, getString(R.string.scegli_file))
            }
            // If no activity can handle the intent, the callback gets null and the pending fields
            // are reset.
            return try {
                sceltaFile.launch(selettore)
                true
            } catch (e: ActivityNotFoundException) {
                callbackFile = null
                uriFoto = null
                callback.onReceiveValue(null)
                false
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback
        ) {
            // Origins outside the internal hosts are refused at once, and the decision is not
            // stored.
            if (!eInterno(Uri.parse(origin).host)) { callback.invoke(origin, false, false); return }
            val concessi = ContextCompat.checkSelfPermission(this@MainActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // When the permission is already granted, no system dialog is needed.
            if (concessi) { callback.invoke(origin, true, false); return }
            // Kept until permessoPosizione answers; a newer prompt replaces an older one that is
            // still pending.
            callbackPosizione = callback
            originePosizione = origin
            permessoPosizione.launch(arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    // ------------------------------------------------------------------ WebClient

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            webView: WebView, request: WebResourceRequest
        ): Boolean {
            val uri = request.url
            val schema = uri.scheme?.lowercase()
            return when (schema) {
                "http", "https" -> {
                    val https = schema == "https"
                    when {
                        https && (eInterno(uri.host) || eStripe(uri.host)) -> false  // resta nel WebView
                        // Solo navigazioni della pagina principale escono dall'app.
                        !request.isForMainFrame                         -> false
                        else                                          -> { apriEsterno(uri); true }
                    }
                }
                "mailto", "tel", "sms", "whatsapp", "geo" -> { apriEsterno(uri); true }
                else -> true // schemi ignoti (es. intent://): non si seguono
            }
        }

        /**
         * Set at the start too, so that while a new page loads, paginaFidata already reflects its
         * host.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            hostCorrente = url?.let { Uri.parse(it).host?.lowercase() }.orEmpty()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The error page is loaded with a null base URL and has no host, so hostCorrente
            // becomes empty and it never receives callbacks.
            hostCorrente = url?.let { Uri.parse(it).host?.lowercase() }.orEmpty()
            // The cookies from each finished page are written to disk.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            // Pagina d'errore nativa: "Riprova" ricarica l'URL fallito se interno, altrimenti la base.
            val urlFallito = request.url.toString().takeIf { eInterno(request.url.host) }
            // L'URL quotato va nell'attributo onclick: virgolette e & come entità HTML.
            val destinazione = JSONObject.quote(urlFallito ?: urlBase())
                .replace("&", "&amp;").replace("\"", "&quot;")
            // The & must be escaped before the quotes, or the &quot; entities would be escaped
            // again. For example, a"b&c is quoted as "a\"b&c" and then becomes
            // &quot;a\&quot;b&amp;c&quot;.
            view.loadDataWithBaseURL(null, """
                <!doctype html><html lang="it"><head><meta charset="utf-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <style>
                  body{margin:0;font-family:system-ui,sans-serif;display:flex;min-height:100vh;align-items:center;justify-content:center;background:#fff;color:#14211B;text-align:center;padding:24px;box-sizing:border-box}
                  @media (prefers-color-scheme:dark){body{background:#0E1512;color:#E7EFEA}}
                  .c{max-width:340px} h1{font-size:1.3rem;margin:16px 0 8px} p{opacity:.75;line-height:1.5}
                  button{margin-top:18px;border:0;border-radius:12px;background:#0F7B4F;color:#fff;font:inherit;font-weight:700;padding:14px 26px;min-height:48px}
                  .i{width:64px;height:64px;border-radius:50%;background:#E6F3EC;color:#0F7B4F;display:inline-flex;align-items:center;justify-content:center;font-size:30px}
                </style></head><body><div class="c">
                <div class="i">!</div>
                <h1>Nessuna connessione</h1>
                <p>Controlla la rete e riprova. I rapportini salvati sul telefono partono da soli appena torna il segnale.</p>
                <button onclick="location.href=$destinazione">Riprova</button>
                </div></body></html>
            """.trimIndent(), "text/html", "utf-8", null)
        }
    }
}
