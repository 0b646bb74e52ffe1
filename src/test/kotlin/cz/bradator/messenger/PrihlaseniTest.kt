/*
 * Drives the login and main screens with Compose UI tests on Robolectric, against the HivoxServer
 * that Zaklad starts fresh for each test. Each test launches MainActivity, either directly with
 * spust or through prihlas, and works the UI by its visible Czech labels. It then checks the
 * results in three places: the credentials kept in Nastaveni, the services recorded by the shadow
 * Application, and server state read back through http(). The tests depend on the seeded users
 * jana and petr and on the conversations k1 and k1-vylet.
 */
package cz.bradator.messenger

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PrihlaseniTest : Zaklad() {

    @Test
    fun aplikaceStartujeNaPrihlaseni() {
        spust()
        // The exact match on the title waits until the first screen is composed; the loop after it
        // checks only that each label is present, not their order.
        cekej("HIVOX", true)
        for (t in listOf("Adresa serveru", "Uživatelské jméno", "Heslo", "Zapamatovat přihlášení", "Přihlásit")) {
            assertTrue(t, ui.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun prihlaseniUloziTokenAJmenoASpustiSluzbu() {
        // With pamatovat set, prihlas clicks the only toggleable node before submitting. Both the
        // id and the username are expected to be jana, because the server's login reply uses the
        // name for both.
        prihlas(pamatovat = true)
        assertTrue(nastaveni.token.isNotBlank())
        assertEquals("jana", nastaveni.uzivatelId)
        assertEquals("jana", nastaveni.uzivatelskeJmeno)
        assertEquals(server.adresa, nastaveni.adresaServeru)
        // nextStartedService pops the oldest recorded service intent, so the service must be the
        // first one started in this test.
        assertEquals(HivoxSluzba::class.java.name, shadowOf(kontext as Application).nextStartedService.component!!.className)
    }

    @Test
    fun spatneHesloZustaneNaPrihlaseni() {
        spust()
        pole("Uživatelské jméno").performTextInput("jana")
        // With a username but no password yet, the login button is expected to be disabled.
        ui.onNodeWithText("Přihlásit").assertIsNotEnabled()
        pole("Heslo").performTextInput("spatne")
        klikni("Přihlásit")
        // This is a substring wait: the server's 401 detail must appear in parentheses after the
        // app's own message.
        cekej("špatné jméno nebo heslo (neplatné přihlašovací údaje)")
        ui.onNodeWithText("Přihlásit").assertExists()
        assertTrue(nastaveni.token.isBlank())
    }

    @Test
    fun hlavniObrazovkaPoRegistraciZarizeni() {
        prihlas()
        cekej("Jana a Petr", true)
        cekej("konverzací 2")
        cekej("zařízení dev_")
        cekej("Normální režim")
        // Výlet is a subgroup of k1, so it must not be listed among the conversations on the main
        // screen.
        assertEquals(0, ui.onAllNodesWithText("Výlet").fetchSemanticsNodes().size)
        // Druhá strana najde veřejný klíč zařízení.
        assertTrue(http("petr", "/messenger/active/users/jana/keys").getJSONArray("keys").length() == 1)
    }

    @Test
    fun skrytyRezimAFrontaProBluetooth() {
        prihlas()
        // The hidden-mode switch is the only toggleable node on the main screen.
        ui.onNode(isToggleable()).performClick()
        cekej("SKRYTÝ REŽIM")
        // While jana's server mode is stealth, the server adds each message she posts to a BLE
        // queue; Obnovit makes the app show the queue length.
        http("jana", "/messenger/active/conversations/k1/messages", JSONObject().put("ciphertext_b64", "AA==").put("nonce_b64", "AA=="))
        klikni("Obnovit")
        cekej("čeká na bluetooth: 1 zpráv")
        ui.onNode(isToggleable()).performClick()
        cekej("Normální režim")
        // Switching back must post mode auto, and the server then empties jana's queue.
        assertEquals("auto", http("jana", "/messenger/active/transport/mode").getString("mode"))
    }

    @Test
    fun odhlaseniZastaviSluzbuASmazePrihlaseni() {
        prihlas()
        klikni("Odhlásit")
        cekej("Přihlásit", true)
        assertTrue(nastaveni.token.isBlank() && nastaveni.uzivatelId.isBlank())
        // This drains every recorded service start. The last one must be the stop action, so any
        // start after logout fails the test.
        val sluzby = generateSequence { shadowOf(kontext as Application).nextStartedService }.toList()
        assertEquals(HivoxSluzba.AKCE_STOP, sluzby.last().action)
    }

    @Test
    fun odvolanyTokenOdhlasiSam() {
        prihlas()
        // Revoking makes jana's next request get a 401; the app is expected to log out on its own.
        server.odvolej("jana")
        klikni("Obnovit")
        cekej("Přihlásit", true)
        assertTrue(nastaveni.token.isBlank())
    }

    @Test
    fun nedostupnaAdresaPrejdeNaZivouKandidatku() {
        prihlas()
        // The server does not listen at this address. After Obnovit, the app is expected to switch
        // back to the address that Zaklad put into the hivox.adresy property.
        nastaveni.adresaServeru = "http://127.0.0.1:9"
        klikni("Obnovit")
        ui.waitUntil(10_000) { nastaveni.adresaServeru == server.adresa }
        cekej("Jana a Petr", true)
    }
}
