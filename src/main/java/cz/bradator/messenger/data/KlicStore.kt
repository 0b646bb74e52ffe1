/*
 * Stores per-conversation key strings in encrypted preferences, one entry per conversation and
 * version, under keys of the form "conversationId#version". nejvyssiVerze finds the newest stored
 * version by scanning every key in the file.
 */
package cz.bradator.messenger.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class KlicStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "hivox_klice_konverzaci",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private fun klic(konverzaceId: String, verze: Int) = "$konverzaceId#$verze"

    fun uloz(konverzaceId: String, verze: Int, ckB64: String) {
        prefs.edit().putString(klic(konverzaceId, verze), ckB64).apply()
    }

    /**
     * Yields "" when no entry exists for that conversation and version.
     */
    fun nacti(konverzaceId: String, verze: Int): String =
        prefs.getString(klic(konverzaceId, verze), "") ?: ""

    /**
     * Takes the text after the last '#' as the version; for example, keys "abc#1" and "abc#3" give
     * 3, and no matching or numeric key gives 0.
     */
    fun nejvyssiVerze(konverzaceId: String): Int =
        prefs.all.keys
            .filter { it.startsWith("$konverzaceId#") }
            .mapNotNull { it.substringAfterLast('#').toIntOrNull() }
            .maxOrNull() ?: 0
}
