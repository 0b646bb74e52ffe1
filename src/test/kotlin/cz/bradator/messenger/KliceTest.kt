/*
 * Tests the key rules the thread depends on, run against the shared test server from the base
 * class. The key manager creates a first conversation key and wraps it for other devices. A
 * wrapped key opens only with the matching private key, conversation and version. Derived keys
 * match from both sides, unreadable messages become placeholder text, and a rejected send surfaces
 * the server error.
 */
package cz.bradator.messenger

import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.bradator.messenger.crypto.KlicKonverzace
import cz.bradator.messenger.crypto.MessengerCrypto
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.KlicStore
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.SpravceKlicu
import cz.bradator.messenger.ui.odesliZpravu
import cz.bradator.messenger.ui.rozsifruj
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Pravidla, na kterých stojí vlákno: klíče konverzací, šifra, nečitelná zpráva a nepovedené odeslání. */
@RunWith(AndroidJUnit4::class)
class KliceTest : Zaklad() {
    /**
     * Petr is only a key pair; Jana is the identity of the device under test.
     */
    private val petr = MessengerCrypto.generateKeypair()
    private val jana = MessengerCrypto.generateKeypair().let { MessengerIdentity("jana", "dev_jana", it.publicKeyB64, it.privateKeyB64, "") }
    /**
     * The API is logged in as Jana against the base class's server.
     */
    private val api = HivoxApi(nastaveni.apply { token = server.token("jana"); adresaServeru = server.adresa })
    private val spravce = SpravceKlicu(api, jana, KlicStore(kontext))

    @Test
    fun spravceZalozePrvniKlicZabaliHoCekajicimACiziKlicNeda() {
        // Petr's device is registered first, so the first key can be wrapped for it.
        http("petr", "/messenger/active/devices/register", JSONObject().put("device_id", "dev_petr").put("public_key_b64", petr.publicKeyB64))
        pripojit(api, jana)
        // A conversation with no key yet gets version 1.
        val (verze, ck) = spravce.zajisti("k1")!!
        assertEquals(1, verze)
        val obal = http("petr", "/messenger/active/keys/mine?device_id=dev_petr&conversation_id=k1").getJSONArray("klice").getJSONObject(0)
        // Petr's wrapped copy opens to the same key when given the same conversation and version.
        assertEquals(ck, KlicKonverzace.rozbal(obal.getString("wrapped_key_b64"), petr.privateKeyB64, "k1", 1))
        // Klíč konverzace existuje jen pro Petrovo zařízení: tohle zařízení ho nedostane.
        http("petr", "/messenger/active/keys/wrap", JSONObject().put("conversation_id", "k1-vylet").put("device_id", "dev_petr")
            .put("key_version", 1).put("wrapped_key_b64", KlicKonverzace.zabal(KlicKonverzace.novyKlic(), petr.publicKeyB64, "k1-vylet", 1)))
        assertNull(spravce.zajisti("k1-vylet"))
        // Bez odpovědi serveru nejde poznat, že klíč už existuje: nový se nezaloží.
        server.stop()
        assertNull(spravce.zajisti("k1-vylet"))
    }

    @Test
    fun obalKliceSeddiJenSeSvymKlicemKonverzaciAVerzi() {
        val ck = KlicKonverzace.novyKlic()
        // Each of the three checks below changes one input, the private key, the conversation or
        // the version, and each change must fail.
        val obal = KlicKonverzace.zabal(ck, petr.publicKeyB64, "k1", 1)
        assertEquals(ck, KlicKonverzace.rozbal(obal, petr.privateKeyB64, "k1", 1))
        assertThrows(Exception::class.java) { KlicKonverzace.rozbal(obal, jana.privateKeyB64, "k1", 1) }
        assertThrows(Exception::class.java) { KlicKonverzace.rozbal(obal, petr.privateKeyB64, "k2", 1) }
        assertThrows(Exception::class.java) { KlicKonverzace.rozbal(obal, petr.privateKeyB64, "k1", 2) }
        // Cut to 95 bytes. This must fail with IllegalArgumentException specifically, not just any
        // exception.
        val kratky = Base64.encodeToString(Base64.decode(obal, Base64.NO_WRAP).copyOf(95), Base64.NO_WRAP)
        assertThrows(IllegalArgumentException::class.java) { KlicKonverzace.rozbal(kratky, petr.privateKeyB64, "k1", 1) }
    }

    @Test
    fun odvozenyKlicJeStejnyZObouStranACiziKlicZpravuNeprecte() {
        // Jana's private key with Petr's public key gives the same key as Petr's private key with
        // Jana's public key. A different conversation id gives a key that fails.
        val (c, n) = MessengerCrypto.encrypt(MessengerCrypto.deriveConversationKey(jana.privateKeyB64, petr.publicKeyB64, "k1"), "tajné")
        assertEquals("tajné", MessengerCrypto.decrypt(MessengerCrypto.deriveConversationKey(petr.privateKeyB64, jana.publicKeyB64, "k1"), c, n))
        assertThrows(Exception::class.java) {
            MessengerCrypto.decrypt(MessengerCrypto.deriveConversationKey(petr.privateKeyB64, jana.publicKeyB64, "k2"), c, n)
        }
        // Two unreadable cases. The version 0 message is derived with Jana's own public key as the
        // counterpart, which gives the wrong key. The version 3 copy asks for a key that was never
        // created. Both must return the placeholder.
        val zprava = HivoxApi.Zprava("m1", "petr", "dev_petr", "", c, n, "text", 0)
        val rozbite = zprava.copy(keyVersion = 3)
        for ((z, protejsek) in listOf(zprava to jana.publicKeyB64, rozbite to petr.publicKeyB64)) {
            assertEquals("[nelze dešifrovat]", rozsifruj(spravce, mutableStateOf("k1"), mutableStateOf(0), mutableStateOf(""),
                mutableStateOf(protejsek), jana, z))
        }
    }

    @Test
    fun odmitnuteOdeslaniHodiChybuServeru() {
        // A reply target is set before sending to a conversation the server rejects.
        val odpovedNa = mutableStateOf<HivoxApi.Zprava?>(HivoxApi.Zprava("m1", "petr", "", "", "", "", "text"))
        val chyba = assertThrows(IllegalStateException::class.java) {
            runBlocking { odesliZpravu(spravce, "k9", "ahoj", jana, api, mutableStateOf(""), mutableStateOf(0), mutableStateOf(petr.publicKeyB64), odpovedNa) }
        }
        // The server's rejection comes back as IllegalStateException, and the reply target is
        // cleared even though the send failed.
        assertTrue(chyba.message!!.startsWith("server:"))
        assertNull(odpovedNa.value)
    }
}
