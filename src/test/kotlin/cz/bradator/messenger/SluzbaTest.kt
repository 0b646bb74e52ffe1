/*
 * Exercises HivoxSluzba directly, without the login screen. Each test writes a saved login into
 * Nastaveni, then builds and starts the service with Robolectric. It waits until the server counts
 * the expected number of open WebSockets for jana. Events come either from petr posting a message,
 * which makes the server send a message event to the other members, or from raw frames pushed with
 * server.udalost. Notifications are read from the shadow NotificationManager, filtered to the
 * service's message channel.
 */
package cz.bradator.messenger

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SluzbaTest : Zaklad() {
    /**
     * The token is issued by the server itself, so it passes the server's token check without a
     * real login.
     */
    private fun prihlasenaJana() { nastaveni.token = server.token("jana"); nastaveni.adresaServeru = server.adresa; nastaveni.uzivatelId = "jana" }

    /**
     * The otevrene extra names the conversation the user has open; startCommand(0, 1) runs
     * onStartCommand once after create.
     */
    private fun sluzba(otevrene: String = "") = Robolectric.buildService(HivoxSluzba::class.java,
        Intent(kontext, HivoxSluzba::class.java).putExtra("otevrene", otevrene)).create().startCommand(0, 1)

    /**
     * A pocet of 0 waits until all of jana's sockets are gone, as after a stop or a disconnect.
     */
    private fun pripojena(pocet: Int = 1, ms: Long = 10_000) = ui.waitUntil(ms) { server.sokety("jana") == pocet }

    private fun oznameni() = shadowOf(kontext.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == HivoxSluzba.KANAL_ZPRAVY }

    private fun petrPise(konverzace: String) = http("petr", "/messenger/active/conversations/$konverzace/messages",
        JSONObject().put("ciphertext_b64", "AA==").put("nonce_b64", "AA=="))

    private fun Notification.text(klic: String) = extras.getCharSequence(klic).toString()

    @Test
    fun zpravaOdDruhehoOznamiNazevKonverzace() {
        prihlasenaJana()
        sluzba()
        pripojena()
        petrPise("k1")
        ui.waitUntil(10_000) { oznameni().size == 1 }
        assertEquals("Jana a Petr", oznameni()[0].text(Notification.EXTRA_TITLE))
        assertEquals("Nová zpráva", oznameni()[0].text(Notification.EXTRA_TEXT))
    }

    @Test
    fun otevreneVlaknoANeJsonNeoznamuji() {
        prihlasenaJana()
        sluzba(otevrene = "k1")
        pripojena()
        server.udalost("jana", "není json")
        petrPise("k1")
        petrPise("k1-vylet")
        // Rámce jdou po pořadí: když je tu oznámení z Výletu, o k1 a rámci mimo JSON už je rozhodnuto.
        ui.waitUntil(10_000) { oznameni().isNotEmpty() }
        // Only the Výlet notification may exist: k1 is the open thread, and the non-JSON frame
        // must produce nothing.
        assertEquals(listOf("Výlet"), oznameni().map { it.text(Notification.EXTRA_TITLE) })
    }

    @Test
    fun druhyHovorNahradiPrvni() {
        prihlasenaJana()
        sluzba()
        pripojena()
        val hovor = JSONObject().put("event", "call_incoming").put("conversation_id", "k1").toString()
        server.udalost("jana", hovor)
        ui.waitUntil(10_000) { oznameni().size == 1 }
        val prvni = oznameni()[0]
        assertEquals("Příchozí hovor", prvni.text(Notification.EXTRA_TEXT))
        server.udalost("jana", hovor)
        // The identity comparison waits until a new Notification object has replaced the first
        // one; the size check then proves it replaced rather than added.
        ui.waitUntil(10_000) { oznameni()[0] !== prvni }
        assertEquals(1, oznameni().size)
    }

    @Test
    fun klepnutiNaOznameniOtevreKonverzaci() {
        prihlasenaJana()
        sluzba()
        pripojena()
        petrPise("k1")
        ui.waitUntil(10_000) { oznameni().size == 1 }
        // Launches MainActivity with the notification's saved content intent; the k1 thread, with
        // its Odeslat button and title, is expected to open.
        spust(shadowOf(oznameni()[0].contentIntent).savedIntent)
        cekej("Odeslat", true)
        cekej("Jana a Petr", true)
    }

    @Test
    fun startSUlozenymPrihlasenimStopABezTokenu() {
        prihlasenaJana()
        spust()
        assertEquals(HivoxSluzba::class.java.name, shadowOf(kontext as Application).nextStartedService.component!!.className)
        val bezi = sluzba()
        pripojena()
        // A second start command with AKCE_STOP; the service is expected to close its socket and
        // stop itself.
        bezi.get().onStartCommand(Intent().setAction(HivoxSluzba.AKCE_STOP), 0, 2)
        pripojena(0)
        assertTrue(shadowOf(bezi.get()).isStoppedBySelf)
        // After logout the token is blank, so a freshly started service must stop itself at once.
        nastaveni.odhlas()
        assertTrue(shadowOf(sluzba().get()).isStoppedBySelf)
    }

    @Test
    fun vypadleSpojeniSeObnovi() {
        prihlasenaJana()
        sluzba()
        pripojena()
        // odpoj closes the connections on the server side; the service is expected to reconnect
        // within 20 seconds.
        server.odpoj()
        pripojena(0)
        pripojena(1, 20_000)
    }
}
