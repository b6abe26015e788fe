// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which the push service
// stand-in returns: a result or a failure already known, handed to each listener on the main
// thread. Only the members that the app calls.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(risultato: T)
}

fun interface OnFailureListener {
    fun onFailure(errore: Exception)
}

/**
 * Complete from the start, never pending as a Play services Task can be.
 */
class Task<T> internal constructor(private val risultato: T?, private val errore: Exception?) {

    private val principale = Handler(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(ascoltatore: OnSuccessListener<in T>): Task<T> {
        if (errore == null) principale.post { ascoltatore.onSuccess(risultato as T) }
        return this
    }

    fun addOnFailureListener(ascoltatore: OnFailureListener): Task<T> {
        if (errore != null) principale.post { ascoltatore.onFailure(errore) }
        return this
    }
}
