/*
 * UI tests for the notes screen, run on the base class's app and server. Each test logs in and
 * opens the notes list, drives the screen through tap and text helpers, and checks the result both
 * on screen and through direct server calls. The dictation test feeds a WAV file into a shadowed
 * microphone at real-time speed. The outage test stops the server after the list has loaded.
 */
package cz.bradator.messenger

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class PoznamkyTest : Zaklad() {
    /**
     * Reads Jana's notes straight from the server, so the tests can check saved data without going
     * through the screen.
     */
    private fun poznamky() = http("jana", "/poznamky/seznam").getJSONArray("poznamky").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Returns the activity scenario from login and waits until the note Porada is listed.
     */
    private fun otevriPoznamky() = prihlas().also { klikni("Poznámky"); cekej("Porada", true) }

    /**
     * Opens the ⋯ menu of the first note and picks the given action.
     */
    private fun nabidka(akce: String) {
        ui.onAllNodes(hasText("⋯")).onFirst().performClick()
        klikni(akce)
    }

    @Test
    fun seznamSlozkyAFiltr() {
        http("jana", "/poznamky/uloz", JSONObject().put("nazev", "Nákup").put("text", ""))
        otevriPoznamky()
        cekej("Nákup", true)
        klikni("Práce")
        // Filtering by Práce must remove Nákup and keep Porada.
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Nákup")).fetchSemanticsNodes().isEmpty() }
        cekej("Porada", true)
        // Exactly two nodes contain the text Práce after filtering.
        assertEquals(2, ui.onAllNodes(hasText("Práce")).fetchSemanticsNodes().size)
        klikni("Vše")
        cekej("Nákup", true)
    }

    @Test
    fun novaPoznamkaSeZalozeAOtevre() {
        otevriPoznamky()
        klikni("Nová")
        // Waits for an editable Název field that already holds the default title, showing the new
        // note was opened.
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Název") and hasText("Nová poznámka") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(poznamky().any { it.getString("nazev") == "Nová poznámka" })
    }

    @Test
    fun otevreniUpravaAUlozeni() {
        otevriPoznamky()
        klikni("Porada")
        cekej("rozpočet", true)
        cekej("termíny", true)
        klikni("Upravit")
        pole("Název").performTextReplacement("Porada v pondělí")
        uzel("Uložit").assertIsEnabled().performClick()
        ui.waitUntil(10_000) { poznamky().any { it.getString("nazev") == "Porada v pondělí" } }
        // Two back taps return to the list, which must show the new title.
        klikni("‹")
        klikni("‹")
        cekej("Porada v pondělí", true)
    }

    @Test
    fun duplikovaniASmazani() {
        otevriPoznamky()
        nabidka("Duplikovat")
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Porada")).fetchSemanticsNodes().size == 2 }
        // The duplicate must have the same body as the original.
        assertEquals(poznamky()[0].getString("text"), poznamky()[1].getString("text"))
        nabidka("Smazat")
        cekej("Poznámka smazána.")
        assertEquals(1, poznamky().size)
    }

    @Test
    fun diktatSeDoplniDoPoznamky() {
        // Drops the 44-byte WAV header, leaving raw PCM samples.
        val pcm = File("src/test/resources/diktat.wav").readBytes().drop(44)
        var pozice = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Sleeps in proportion to the bytes requested. A 16,000-byte Diktafon chunk
                    // waits 500 ms.
                    Thread.sleep(size / 32L) // 16 kHz × 2 B = 32 B za milisekundu
                    // Once the file runs out, silence is returned, so reads never come back empty
                    // and recording continues.
                    for (i in 0 until size) data[offset + i] = if (pozice < pcm.size) pcm[pozice++] else 0
                    return size
                }
            }
        }
        val aktivita = otevriPoznamky()
        klikni("Porada")
        klikni("Diktovat")
        // The first tap only asks for microphone permission. Permission is then granted and the
        // second tap starts dictation.
        aktivita.onActivity { assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions[0]) }
        shadowOf(kontext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        klikni("Diktovat")
        // A partial transcript must appear while recording. After stopping, the final punctuated
        // text must appear.
        cekej("world", ms = 30_000)
        klikni("Ukončit diktát")
        cekej("Hello world.", true, 30_000)
        // The raw transcript is inserted in lower case, without punctuation.
        klikni("Syrový přepis")
        klikni("Vložit")
        cekej("hello world", true)
    }

    @Test
    fun vypadekServeruNechaSeznamAHlasiChyby() {
        shadowOf(kontext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        otevriPoznamky()
        // The server is stopped only after the list has loaded. Each later action must show its
        // own error while Porada stays listed.
        server.stop()
        klikni("Práce")
        cekej("Poznámky se nenačetly. Server je neposlal.", true)
        cekej("Porada", true)
        klikni("Nová")
        cekej("Novou poznámku se nepodařilo založit.", true)
        nabidka("Smazat")
        cekej("Smazání se nepodařilo.", true)
        klikni("Porada")
        klikni("Upravit")
        pole("Název").performTextReplacement("Porada v pondělí")
        uzel("Uložit").performClick()
        cekej("Poznámku se nepodařilo uložit.", true)
        // After a failed save, the save button stays enabled so the user can try again.
        uzel("Uložit").assertIsEnabled()
        klikni("Diktovat")
        cekej("Diktát se nepodařilo spustit.", true)
    }

    @Test
    fun markdownPravidla() {
        // Lines that only almost match markdown syntax are shown as plain text: an indented
        // heading, a quote without a space, and a list marker with a parenthesis. The fenced
        // block's content is still shown.
        http("jana", "/poznamky/uloz", JSONObject().put("nazev", "Md").put("text", "  # odsazený\n>bez mezery\n1) první\n```\nkód\n```"))
        otevriPoznamky()
        klikni("Md")
        for (t in listOf("  # odsazený", ">bez mezery", "1.", "první", "kód")) cekej(t, true)
    }
}
