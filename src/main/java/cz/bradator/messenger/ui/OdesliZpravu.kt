/*
 * Encrypts t and posts it, preferring the shared key in ck and otherwise deriving one from the
 * identity's private key and the peer key.
 */
package cz.bradator.messenger.ui

import android.util.Base64

import androidx.compose.runtime.MutableState

import cz.bradator.messenger.crypto.MessengerCrypto
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.SpravceKlicu

internal suspend fun odesliZpravu(
    spravceKlicu: SpravceKlicu,
    konverzaceId: String,
    t: String,
    identita: MessengerIdentity,
    api: HivoxApi,
    ck: MutableState<String>,
    ckVerze: MutableState<Int>,
    klicProtejsku: MutableState<String>,
    odpovedNa: MutableState<HivoxApi.Zprava?>,
    typ: String = "text",
) {
    if (ck.value.isBlank()) {
        // A null from zajisti leaves ck blank, so the send falls back to the derived key.
        spravceKlicu.zajisti(konverzaceId)?.let { (v, k) -> ckVerze.value = v; ck.value = k }
    }
    val (c, n) = if (ck.value.isNotBlank())
        MessengerCrypto.encrypt(Base64.decode(ck.value, Base64.NO_WRAP), t)
    else
        MessengerCrypto.encrypt(MessengerCrypto.deriveConversationKey(identita.privateKeyB64, klicProtejsku.value, konverzaceId), t)
    // Version 0 marks the derived key; with no reply target an empty id is sent.
    val r = api.posliZpravu(konverzaceId, c, n, identita.deviceId, if (ck.value.isNotBlank()) ckVerze.value else 0, odpovedNa.value?.messageId ?: "", typ)
    // This is cleared even when the send then fails.
    odpovedNa.value = null
    if (!r.ok) throw IllegalStateException("server: ${r.telo.take(120)}")
}
