/*
 * Covers the thread screen end to end, with the test acting as petr, a second client. Petr
 * registers his own device and keypair and fetches the conversation key the app wrapped for that
 * device. He decrypts what jana's app stored on the server and posts his own encrypted messages
 * for the app to show. Thread actions (reply, pin, converting a message's key) go through the
 * long-press menu. Attachments reach the app when the test answers its pending activity result
 * with a file URI.
 */
package cz.bradator.messenger

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.bradator.messenger.crypto.KlicKonverzace
import cz.bradator.messenger.crypto.MessengerCrypto
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VlaknoTest : Zaklad() {
    /** Petr jako druhý klient: vlastní zařízení a klíče, šifruje a čte jako aplikace. */
    private val petr = MessengerCrypto.generateKeypair()

    /**
     * Registering dev_petr before the thread opens gives the app petr's public key, so it can wrap
     * the conversation key for him.
     */
    private fun registrujPetra() = http("petr", "/messenger/active/devices/register",
        JSONObject().put("device_id", "dev_petr").put("public_key_b64", petr.publicKeyB64))

    private fun klicPetra(konverzace: String): Pair<Int, ByteArray> {
        // Takes the first wrap the server holds for dev_petr in this conversation.
        // getJSONObject(0) throws while no wrap exists, which the tests catch with runCatching
        // inside waitUntil.
        val k = http("petr", "/messenger/active/keys/mine?device_id=dev_petr&conversation_id=$konverzace").getJSONArray("klice").getJSONObject(0)
        val v = k.getInt("key_version")
        // Returns the key version together with the raw key bytes. Unwrapping uses petr's private
        // key plus the conversation id and version from the wrap.
        return v to Base64.decode(KlicKonverzace.rozbal(k.getString("wrapped_key_b64"), petr.privateKeyB64, konverzace, v), Base64.NO_WRAP)
    }

    private fun zpravy(konverzace: String) =
        http("petr", "/messenger/active/conversations/$konverzace/messages").getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun petrPise(konverzace: String, text: String, klic: ByteArray, verze: Int, typ: String = "text") {
        // encrypt returns the ciphertext and the nonce as strings, which are posted unchanged.
        val (c, n) = MessengerCrypto.encrypt(klic, text)
        http("petr", "/messenger/active/conversations/$konverzace/messages", JSONObject().put("ciphertext_b64", c)
            .put("nonce_b64", n).put("key_version", verze).put("sender_device_id", "dev_petr").put("message_type", typ))
    }

    /**
     * Returns the scenario from prihlas while also opening k1 and waiting for the Odeslat button.
     */
    private fun otevriVlakno() = prihlas().also { klikni("Jana a Petr"); cekej("Odeslat", true) }

    /**
     * cekej excludes text fields, so this waits for the sent bubble and not for the text still
     * typed in the input.
     */
    private fun napis(text: String) { pole("Zpráva").performTextInput(text); klikni("Odeslat"); cekej(text, true) }

    private fun nabidka(text: String, polozka: String) {
        // A long press opens the message menu, and the item is then clicked by its exact text.
        uzel(text).performTouchInput { longClick() }
        klikni(polozka)
    }

    @Test
    fun dvaUzivatelePisiObemaSmeryVKonverzaciIPodskupine() {
        registrujPetra()
        otevriVlakno()
        // The last recorded service start must carry k1 in otevrene, the open conversation.
        val sluzba = generateSequence { shadowOf(kontext as Application).nextStartedService }.last()
        assertEquals("k1", sluzba.getStringExtra("otevrene"))
        for ((konverzace, tema) in listOf("k1" to null, "k1-vylet" to "Výlet")) {
            // The second round first switches to the Výlet subgroup; k1 itself has no topic to
            // click.
            tema?.let { klikni(it) }
            // Waits until the app has wrapped this conversation's key for dev_petr.
            ui.waitUntil(10_000) { runCatching { klicPetra(konverzace) }.isSuccess }
            napis("Ahoj z $konverzace")
            val (verze, klic) = klicPetra(konverzace)
            val ulozena = zpravy(konverzace).last()
            assertEquals(verze, ulozena.getInt("key_version"))
            // The stored message JSON must not contain the plaintext; only ciphertext reaches the
            // server.
            assertFalse(ulozena.toString().contains("Ahoj"))
            assertEquals("Ahoj z $konverzace", MessengerCrypto.decrypt(klic, ulozena.getString("ciphertext_b64"), ulozena.getString("nonce_b64")))
            petrPise(konverzace, "Čau z $konverzace", klic, verze)
            cekej("Čau z $konverzace", true)
        }
    }

    @Test
    fun odpovedSeUkazeNadPolemAVBubline() {
        otevriVlakno()
        napis("Kdy vyrazíme?")
        nabidka("Kdy vyrazíme?", "Odpovědět")
        cekej("↪ Kdy vyrazíme?", true)
        pole("Zpráva").performTextInput("V osm")
        klikni("Odeslat")
        cekej("V osm", true)
        // The first message is the question and the last is the reply, which must reference the
        // question's message_id.
        assertEquals(zpravy("k1").first().getString("message_id"), zpravy("k1").last().getString("reply_to_message_id"))
        cekej("↪ Kdy vyrazíme?", true)
    }

    @Test
    fun pripnutaZpravaSeUkaze() {
        otevriVlakno()
        napis("Důležité")
        nabidka("Důležité", "Připnout")
        cekej("📌 Důležité", true)
        nabidka("Důležité", "Odepnout")
        ui.waitUntil(10_000) { ui.onAllNodesWithText("📌 Důležité").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun zpravaSOdvozenymKlicemSePrevedeNaKlicKonverzace() {
        registrujPetra()
        otevriVlakno()
        ui.waitUntil(10_000) { runCatching { klicPetra("k1") }.isSuccess }
        val jana = http("petr", "/messenger/active/users/jana/keys").getJSONArray("keys").getJSONObject(0).getString("public_key_b64")
        // Version 0 is encrypted with a key derived from petr's private key, jana's public key and
        // the conversation id, not with the wrapped key. The app must still show it and offer to
        // convert it.
        petrPise("k1", "Staré tajemství", MessengerCrypto.deriveConversationKey(petr.privateKeyB64, jana, "k1"), 0)
        cekej("Staré tajemství", true)
        nabidka("Staré tajemství", "Převést na klíč konverzace")
        // Conversion uses the server's rekey endpoint, which overwrites the ciphertext, nonce and
        // version in place; this waits for version 1.
        ui.waitUntil(10_000) { zpravy("k1").last().getInt("key_version") == 1 }
        val z = zpravy("k1").last()
        // After conversion, petr's wrapped conversation key must decrypt the same text.
        assertEquals("Staré tajemství", MessengerCrypto.decrypt(klicPetra("k1").second, z.getString("ciphertext_b64"), z.getString("nonce_b64")))
        cekej("Staré tajemství", true)
    }

    @Test
    fun prilohySeOdesliAOtevrou() {
        registrujPetra()
        val aktivita = otevriVlakno()
        fun vyber(soubor: File) {
            klikni("Příloha")
            aktivita.onActivity { a ->
                val stin = shadowOf(a)
                // Completes the app's pending startActivityForResult with RESULT_OK and a file
                // URI, as a picker would.
                stin.receiveResult(stin.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(soubor)))
            }
        }
        vyber(File("src/test/resources/plan.png").copyTo(File(kontext.cacheDir, "plan.png")))
        cekej("plan.png", true)
        // The image is sent as a message of type image.
        assertEquals("image", zpravy("k1").last().getString("message_type"))
        klikni("Zobrazit")
        ui.onNodeWithContentDescription("Zavřít").assertExists()
        // The file name is shown both in the bubble and in the open viewer, hence at least two
        // nodes.
        assertTrue(ui.onAllNodesWithText("plan.png").fetchSemanticsNodes().size >= 2)
        ui.onNodeWithContentDescription("Zavřít").performClick()
        // Petrův odkaz bez úvodního lomítka je cesta na tomtéž serveru: náhled se načte.
        ui.waitUntil(10_000) { runCatching { klicPetra("k1") }.isSuccess }
        val (verze, klic) = klicPetra("k1")
        val info = zpravy("k1").last().let { JSONObject(MessengerCrypto.decrypt(klic, it.getString("ciphertext_b64"), it.getString("nonce_b64"))) }
        // Petr decrypts jana's attachment message and resends it with the leading slash removed
        // from odkaz. A second image preview is expected, so the app resolves the relative link
        // against the same server.
        petrPise("k1", info.put("odkaz", info.getString("odkaz").removePrefix("/")).toString(), klic, verze, "image")
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription("Náhled obrázku").fetchSemanticsNodes().size == 2 }
        // Stahování, které se uprostřed utrhne, skončí hláškou prohlížeče; další otevření stáhne přílohu celou.
        fun utrzeneStazeni(nazev: String, hlaska: String) {
            // The server sends this named attachment chunked and drops the connection in the
            // middle of the body.
            server.utrhniPrilohu = nazev
            ui.onAllNodes(hasText("Zobrazit")).onLast().performClick()
            cekej(hlaska, true)
            ui.onNodeWithContentDescription("Zavřít").performClick()
            server.utrhniPrilohu = ""
        }
        // PDF se vykreslí v prohlížeči: stránka 300×900 bodů je vyšší než obrazovka, seznam stránek se posouvá.
        vyber(File("src/test/resources/plan.pdf").copyTo(File(kontext.cacheDir, "plan.pdf")))
        // The bubble label must match exactly, including the size shown.
        cekej("Soubor: plan.pdf (0 kB)", true)
        utrzeneStazeni("plan.pdf", "PDF se nepodařilo otevřít.")
        ui.onAllNodes(hasText("Zobrazit")).onLast().performClick()
        // No progress indicator left means the PDF has finished loading.
        ui.waitUntil(10_000) { ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        // The page list is the node inside the dialog that supports scroll-to-index. A positive
        // maximum vertical scroll means the rendered pages are taller than the view.
        val stranky = ui.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).fetchSemanticsNode()
        assertTrue(stranky.config[SemanticsProperties.VerticalScrollAxisRange].maxValue() > 0f)
        ui.onNodeWithContentDescription("Zavřít").performClick()
        // Jiný soubor se stáhne a předá aplikaci přes FileProvider; druhý se stejným názvem se otevře se svým
        // obsahem, i když se jeho první stahování utrhlo.
        for ((poradi, obsah) in listOf("stan, spacák", "karimatka").withIndex()) {
            // Each round writes different content under the same name, so the second open must not
            // reuse the first download.
            vyber(File(kontext.filesDir, "seznam.txt").apply { writeText(obsah) })
            // Waits until there is one more bubble with this label, so the new file has arrived.
            ui.waitUntil(10_000) { ui.onAllNodes(hasText("Soubor: seznam.txt (0 kB)")).fetchSemanticsNodes().size == poradi + 1 }
            // Only the second file's first download is cut off; the next open must still deliver
            // the whole file.
            if (poradi == 1) utrzeneStazeni("seznam.txt", "Stažení se nepovedlo.")
            ui.onAllNodes(hasText("Zobrazit")).onLast().performClick()
            klikni("Otevřít seznam.txt")
            aktivita.onActivity { a ->
                val otevri = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                // The URI must come from the app's FileProvider authority, with one path segment
                // between hivox and the file name, so files with the same name are kept apart.
                assertTrue(Regex("content://cz.bradator.messenger.fileprovider/hivox/[^/]+/seznam.txt").matches(otevri.data.toString()))
                // Reads through the content resolver, proving the provider serves this round's
                // content.
                assertEquals(obsah, a.contentResolver.openInputStream(otevri.data!!)!!.reader().readText())
            }
            ui.onNodeWithContentDescription("Zavřít").performClick()
        }
    }
}
