/*
 * Gives the tests one way to launch MainActivity and reach its WebView and the bridge registered
 * there. It also acts as the platform does: it reports a page start, answers a permission dialog
 * and builds a request. It runs main-looper work that callbacks queued or that other threads hand
 * back. Rubrica serves contact rows from companion state that tests set before a read and that
 * lasts across tests.
 */
package it.pellefen.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.Data
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// What the tests share: MainActivity started as Android starts it, and the WebView's side of it.

const val BASE = "https://app.portale.example/"

fun avvia(intent: Intent = Intent(Intent.ACTION_MAIN)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Relies on the WebView being the first child of the content view's first child; a different
 * layout makes these casts fail.
 */
val MainActivity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * Robolectric's shadow keeps each object passed to addJavascriptInterface by name; if nothing was
 * registered as FPNativo, the cast of null throws.
 */
val MainActivity.ponte: Ponte
    get() = shadowOf(web).getJavascriptInterface("FPNativo") as Ponte

/** The WebView starts loading [url], as it reports it to the app. */
fun MainActivity.apri(url: String) = shadowOf(web).webViewClient.onPageStarted(web, url, null)

/** The script last run in the page. */
fun MainActivity.js(): String? = shadowOf(web).lastEvaluatedJavascript

/** Answers the permission request that the app has open, as the system's dialog does; gives the names asked. */
fun MainActivity.rispondiAiPermessi(vararg esiti: Int): List<String> {
    // Reading nextStartedActivityForResult removes it, so each call answers the next open request
    // in turn; with none open, .intent throws.
    val dialogo = shadowOf(this).nextStartedActivityForResult.intent
    val nomi = dialogo.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // esiti pairs with nomi by position: for coarse then fine location, (DENIED, GRANTED) denies
    // coarse and grants fine.
    shadowOf(this).receiveResult(dialogo, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomi)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, esiti))
    return nomi.toList()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until [fatto], for work that a background thread hands back to it. */
fun attendi(fatto: () -> Boolean) {
    // 500 rounds of a looper run plus a 10 ms sleep give about five seconds before the test fails.
    repeat(500) {
        idle()
        if (fatto()) return
        Thread.sleep(10)
    }
    fail("nothing came back to the main thread")
}

fun richiesta(url: String, principale: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principale
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The address book that Contatti reads: the Data rows a test puts in it, or a broken cursor. */
class Rubrica : ContentProvider() {
    /**
     * Companion state outlives each test, so a test that needs other rows or a working cursor must
     * set righe and rotta itself.
     */
    companion object {
        val COLONNE = arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME_PRIMARY, Data.DATA1, Data.DATA2, Data.DATA3)
        var righe = listOf<Array<Any?>>()
        var rotta = false
    }

    override fun onCreate() = true
    /**
     * Returns every row whatever the query asks for; when rotta is set, the cursor has only
     * CONTACT_ID and no rows, so any other column a reader looks up is missing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(if (rotta) arrayOf(Data.CONTACT_ID) else COLONNE).apply { if (!rotta) righe.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
