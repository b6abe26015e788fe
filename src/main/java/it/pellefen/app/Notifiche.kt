package it.pellefen.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Tutta la parte delle notifiche, tenuta fuori dalla MainActivity.
 *
 * Due facce della stessa cosa:
 *  - il TOKEN di questo telefono, salvato nelle preferenze;
 *  - l'AVVISO vero e proprio, con la nostra icona e un "tocca per aprire".
 */
object Notifiche {

    const val CANALE = "fp_notifiche"
    const val PREFS = "fp"

    /** Crea il canale di sistema, se non esiste ancora. */
    fun creaCanale(ctx: Context) {
        // Channels exist only from Android 8. Before that, the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // This is called before every notice. The lookup keeps repeat calls from re-creating the
        // channel.
        if (nm.getNotificationChannel(CANALE) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANALE, ctx.getString(R.string.canale_notifiche), NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = ctx.getString(R.string.canale_descrizione)
                        enableVibration(true)
                    }
            )
        }
    }

    /** Salva l'ultimo token ricevuto. */
    fun salvaToken(ctx: Context, token: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply()

    /**
     * This stays null until onNewToken has saved a token at least once.
     */
    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)

    /**
     * Disegna l'avviso. Cliccandolo si apre MainActivity, con l'eventuale
     * indirizzo in "url".
     */
    fun mostra(ctx: Context, titolo: String, testo: String, url: String?, id: Int) {
        creaCanale(ctx)
        // From Android 13, posting needs the runtime permission. Without it, the notice is
        // silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val consenso = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            if (consenso != PackageManager.PERMISSION_GRANTED) return
        }

        val intento = Intent(ctx, MainActivity::class.java).apply {
            // riusa l'attivita' in cima, se c'e' gia'
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!url.isNullOrBlank()) putExtra("url", url)
        }
        // The notification id doubles as the request code, so each notice keeps its own "url".
        // With the same id, FLAG_UPDATE_CURRENT replaces the extras. Android 12 and later require
        // a mutability flag.
        val apri = PendingIntent.getActivity(
            ctx, id, intento,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val avviso = NotificationCompat.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setColor(ContextCompat.getColor(ctx, R.color.verde))
            .setContentTitle(titolo)
            .setContentText(testo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(testo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(apri)
            .build()

        // Reusing an id replaces the notice already shown with that id.
        NotificationManagerCompat.from(ctx).notify(id, avviso)
    }
}
