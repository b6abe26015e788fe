/*
 * Checks Contatti.leggi against Rubrica: each test fills the companion rows, the provider is
 * registered under the contacts authority, and the JSON string that leggi returns is parsed to
 * check the order, content and count of contacts.
 */
package it.pellefen.app

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContattiTest {

    /**
     * Registering here points the application's content resolver at Rubrica for the contacts
     * authority; rotta is reset because its value survives from earlier tests, while righe is set
     * by each test.
     */
    @Before
    fun rubrica() {
        Rubrica.rotta = false
        Robolectric.setupContentProvider(Rubrica::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Builds one Data row in COLONNE order: tipo lands in DATA2 (the phone type, or the given name
     * for a structured name) and data3 in DATA3 (the family name).
     */
    private fun riga(id: Long, mime: String, nome: String?, valore: String?, tipo: Any? = null, data3: String? = null) =
        arrayOf<Any?>(id, mime, nome, valore, tipo, data3)

    private fun leggi(limite: Int = Contatti.LIMITE) =
        JSONObject(Contatti.leggi(RuntimeEnvironment.getApplication().contentResolver, limite))

    @Test
    fun cellulariPrimaNienteFaxNeDoppioniEtichettaEIndirizzo() {
        // The rows for contact 1 trace the rules. The work fax and pager are dropped. The mobile
        // "339 123 4567" and the untyped "0039 06 1234567" repeat numbers already kept, and the
        // two emails differ only in case. The postal address loses its blank line and edge spaces.
        // Contact 2 has no display name but is named by its organization. Contacts 4 and 5 are
        // left out.
        Rubrica.righe = listOf(
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "06 1234567", Phone.TYPE_HOME),
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "06 7654321", Phone.TYPE_FAX_WORK),
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "333 111 2222", Phone.TYPE_PAGER),
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "+39 339 1234567", Phone.TYPE_MOBILE),
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "339 123 4567", Phone.TYPE_HOME),
            riga(1, Phone.CONTENT_ITEM_TYPE, "Zeno Bianchi", "0039 06 1234567", null),
            riga(1, Email.CONTENT_ITEM_TYPE, "Zeno Bianchi", "Zeno@Example.it"),
            riga(1, Email.CONTENT_ITEM_TYPE, "Zeno Bianchi", "zeno@example.it"),
            riga(1, StructuredName.CONTENT_ITEM_TYPE, "Zeno Bianchi", "Zeno Bianchi", "Zeno", "Bianchi"),
            riga(1, StructuredPostal.CONTENT_ITEM_TYPE, "Zeno Bianchi", "Via Roma 1\n\n 00100 Roma "),
            riga(2, Organization.CONTENT_ITEM_TYPE, null, "Édile Srl"),
            riga(2, Email.CONTENT_ITEM_TYPE, null, "info@edile.it"),
            riga(3, Phone.CONTENT_ITEM_TYPE, "Anna Verdi", "02 555", Phone.TYPE_WORK),
            riga(4, StructuredName.CONTENT_ITEM_TYPE, "Solo Nome", "Solo Nome", "Solo", "Nome"),
            riga(5, Phone.CONTENT_ITEM_TYPE, null, "347 000 0000", Phone.TYPE_MOBILE),
        )
        val json = leggi()
        val contatti = json.getJSONArray("contatti")
        // Italian order: É sorts with E, before Z; no channel or no label leaves a contact out.
        assertEquals(listOf("Anna Verdi", "Édile Srl", "Zeno Bianchi"), (0 until contatti.length()).map { contatti.getJSONObject(it).getString("nome") })
        // totale counts the three kept contacts, not the five ids found in the rows.
        assertEquals(3, json.getInt("totale"))
        val zeno = contatti.getJSONObject(2)
        // The mobile comes first although a home row preceded it.
        assertEquals("""["+39 339 1234567","06 1234567"]""", zeno.getJSONArray("telefoni").toString())
        assertEquals("""["zeno@example.it"]""", zeno.getJSONArray("email").toString())
        assertEquals("Zeno", zeno.getString("nome_proprio"))
        assertEquals("Bianchi", zeno.getString("cognome"))
        assertEquals("Via Roma 1, 00100 Roma", zeno.getString("indirizzo"))
        assertEquals("Édile Srl", contatti.getJSONObject(1).getString("azienda"))
    }

    @Test
    fun oltreIlLimiteContaTuttiETronca() {
        // Three contacts with an email each: a limit of 2 keeps two entries while totale still
        // counts three and troncato is true; a limit of 3 cuts nothing.
        Rubrica.righe = (1L..3L).map { riga(it, Email.CONTENT_ITEM_TYPE, "Persona $it", "p$it@example.it") }
        val json = leggi(2)
        assertEquals(2, json.getJSONArray("contatti").length())
        assertEquals(3, json.getInt("totale"))
        assertTrue(json.getBoolean("troncato"))
        assertFalse(leggi(3).getBoolean("troncato"))
    }
}
