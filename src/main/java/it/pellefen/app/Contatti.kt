package it.pellefen.app

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import java.text.Collator
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rubrica → JSON per la webapp.
 *
 * I numeri marcati come cellulare vengono prima degli altri; fax e
 * cercapersone restano fuori.
 */
object Contatti {

    /** Tetto di sicurezza sul numero di contatti restituiti. */
    const val LIMITE = 5000

    /**
     * Returns a JSON object with "contatti" (at most limite entries), "totale" (every usable
     * contact, even past the cap) and "troncato". For example, 6000 usable contacts with limite
     * 5000 give 5000 entries, totale 6000 and troncato true. A negative limite makes take() throw
     * IllegalArgumentException.
     */
    fun leggi(cr: ContentResolver, limite: Int): String {
        val perId = HashMap<Long, Contatto>()

        val uri = ContactsContract.Data.CONTENT_URI
        val campi = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
        )
        val tipiMime = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        )
        val sel = "${ContactsContract.Data.MIMETYPE} IN (?,?,?,?,?)"

        cr.query(uri, campi, sel, tipiMime, null)?.use { c ->
            val iId = c.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)
            val iMime = c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)
            val iNome = c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME_PRIMARY)
            val iVal = c.getColumnIndexOrThrow(ContactsContract.Data.DATA1)
            val iTipo = c.getColumnIndexOrThrow(ContactsContract.Data.DATA2)
            val iCognome = c.getColumnIndexOrThrow(ContactsContract.Data.DATA3)

            while (c.moveToNext()) {
                val id = c.getLong(iId)
                val mime = c.getString(iMime) ?: ""
                // The Data table has one row per detail, so the rows are grouped by CONTACT_ID
                // into one Contatto each.
                val cx = perId.getOrPut(id) { Contatto() }

                // Il display name arriva su ogni riga: me lo tengo dalla prima.
                if (cx.nome.isEmpty()) cx.nome = (c.getString(iNome) ?: "").trim()

                val v = (c.getString(iVal) ?: "").trim()
                when (mime) {
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                        if (v.isNotEmpty()) cx.email.add(v.lowercase())

                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        // A null type becomes 0 (TYPE_CUSTOM), which is neither mobile nor
                        // discarded, so the number lands in altri.
                        val tipo = if (c.isNull(iTipo)) 0 else c.getInt(iTipo)
                        // This skips the rest of this row only, not the contact.
                        if (v.isEmpty()) continue
                        // Cellulare: lavoro o casa che sia. Il numero è quello.
                        val mobile = tipo == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ||
                            tipo == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                        // Fax e cercapersone non servono.
                        val scarto = tipo == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME ||
                            tipo == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK ||
                            tipo == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX ||
                            tipo == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
                        when {
                            mobile -> cx.cellulari.add(v)
                            !scarto -> cx.altri.add(v)
                        }
                    }

                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // For StructuredName rows, DATA2 is the given name and DATA3 the family
                        // name. If there are several such rows, the last one read wins.
                        cx.nomeProprio = (c.getString(iTipo) ?: "").trim()
                        cx.cognome = (c.getString(iCognome) ?: "").trim()
                    }

                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        // The first non-empty organisation is kept.
                        if (cx.azienda.isEmpty()) cx.azienda = v
                    }

                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                        if (cx.indirizzo.isEmpty() && v.isNotEmpty()) {
                            // A multi-line address is flattened, so "Via Roma 1\n\n00100 Roma"
                            // becomes "Via Roma 1, 00100 Roma".
                            cx.indirizzo = v.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
                                .joinToString(", ")
                        }
                    }
                }
            }
        }

        // Tieni solo chi ha qualcosa che mi serve: un nome e UN canale.
        val utili = perId.values
            .filter { it.etichetta().isNotEmpty() && (it.cellulari.isNotEmpty() || it.altri.isNotEmpty() || it.email.isNotEmpty()) }
            .sortedWith { a, b -> Collator.getInstance(Locale.ITALIAN).compare(a.etichetta(), b.etichetta()) }

        val arr = JSONArray()
        for (cx in utili.take(limite)) {
            val o = JSONObject()
            o.put("nome", cx.etichetta())
            if (cx.nomeProprio.isNotEmpty()) o.put("nome_proprio", cx.nomeProprio)
            if (cx.cognome.isNotEmpty()) o.put("cognome", cx.cognome)
            if (cx.azienda.isNotEmpty()) o.put("azienda", cx.azienda)
            if (cx.indirizzo.isNotEmpty()) o.put("indirizzo", cx.indirizzo)
            // Prima i cellulari, poi gli altri; i doppioni restano fuori.
            val tel = JSONArray()
            val visti = HashSet<String>()
            // Mobiles come first, so a number present in both lists keeps its mobile spelling. Of
            // two spellings with the same key, only the first is sent.
            for (n in cx.cellulari + cx.altri) {
                val k = chiaveNumero(n)
                if (visti.add(k)) tel.put(n)
            }
            o.put("telefoni", tel)
            val em = JSONArray()
            for (e in cx.email) em.put(e)
            o.put("email", em)
            arr.put(o)
        }
        return JSONObject()
            .put("contatti", arr)
            .put("totale", utili.size)
            .put("troncato", utili.size > limite)
            .toString()
    }

    /** Tieni solo le cifre: è qui che “339 123 4567” e “+39 339 1234567” si riconoscono uguali. */
    private fun chiaveNumero(n: String): String {
        val cifre = n.filter { it.isDigit() }
        return when {
            // "+39 339 1234567" gives the digits "393391234567", and that becomes "3391234567".
            // This is the same key as "339 123 4567".
            n.trim().startsWith("+39") -> cifre.removePrefix("39")
            // "0039 339 1234567" becomes "3391234567" too. A national number starting with 39 and
            // no prefix is left as it is.
            cifre.startsWith("0039") -> cifre.removePrefix("0039")
            else -> cifre
        }
    }

    private class Contatto {
        var nome = ""
        var nomeProprio = ""
        var cognome = ""
        var azienda = ""
        var indirizzo = ""
        val cellulari = ArrayList<String>()
        val altri = ArrayList<String>()
        val email = LinkedHashSet<String>()

        /**
         * If there is no display name, the company stands in as the label. If both are empty, the
         * contact is dropped.
         */
        fun etichetta(): String = nome.ifEmpty { azienda }
    }
}
