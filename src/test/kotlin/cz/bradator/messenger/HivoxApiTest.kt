/*
 * Tests how HivoxApi turns server replies into errors, empty results and session flags. A mock web
 * server gets one queued reply per request, and the settings point the API at it. Each assertion
 * pairs one queued status and body with the text or value the API gives back.
 */
package cz.bradator.messenger

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.Nastaveni
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Větve HivoxApi proti serveru s připravenými odpověďmi; kandidáti adres nikam nevedou. */
@RunWith(AndroidJUnit4::class)
class HivoxApiTest {
    /**
     * Started at construction, so its URL is available while the settings below are built.
     */
    private val mock = MockWebServer().apply { start() }
    private val nastaveni = run {
        // The candidate address property is set before Nastaveni is created, and the server
        // address is then overwritten with the mock's URL.
        System.setProperty("hivox.adresy", "http://127.0.0.1:9")
        Nastaveni(ApplicationProvider.getApplicationContext()).also { it.adresaServeru = mock.url("/").toString() }
    }
    private val api = HivoxApi(nastaveni)

    private fun odpovez(kod: Int, telo: String) = mock.enqueue(MockResponse().setResponseCode(kod).setBody(telo))
    /**
     * The double !! assert that login failed and that the failure carries a message.
     */
    private fun chybaPrihlaseni() = api.prihlas("jana", "x").exceptionOrNull()!!.message!!

    @After fun konec() = runCatching { mock.shutdown() }.let {}

    @Test
    fun prihlasSelze() {
        // Each login consumes one queued reply. This covers 401 with a detail, 503 with a plain
        // body, a non-JSON 200 and a 200 without a token. The token stays empty after all of them.
        odpovez(401, """{"detail":"zlé heslo"}""")
        assertEquals("špatné jméno nebo heslo (zlé heslo)", chybaPrihlaseni())
        odpovez(503, "LDAP spí")
        assertEquals("server dočasně nemůže ověřit (LDAP spí)", chybaPrihlaseni())
        odpovez(200, "<html>")
        assertEquals("odpověď není JSON", chybaPrihlaseni())
        odpovez(200, """{"user":{"id":"jana"}}""")
        assertTrue(chybaPrihlaseni().startsWith("přihlášení prošlo, ale token v odpovědi nenacházím"))
        assertEquals("", nastaveni.token)
    }

    @Test
    fun duvodyPrazdnehoSeznamuAFrontyBezOdpovedi() {
        nastaveni.token = "t"
        // A 500 gives an empty list plus a reason, instead of throwing.
        odpovez(500, "")
        assertTrue(api.konverzace().isEmpty())
        assertEquals("server odpověděl 500", api.duvodKonverzaci)
        odpovez(200, "není json")
        // A body that is not JSON gives -1.
        assertEquals(-1, api.coJeNaCeste("ble"))
        odpovez(401, "")
        api.konverzace()
        assertEquals("vypršelo přihlášení — odhlaste se a přihlaste znovu", api.duvodKonverzaci)
        // After shutdown no reply comes at all. That gives its own reason, and -1 again for the
        // queue call.
        mock.shutdown()
        api.konverzace()
        assertEquals("server neodpovídá", api.duvodKonverzaci)
        assertEquals(-1, api.coJeNaCeste("ble"))
    }

    @Test
    fun odmitnutiBezTokenuSezeniNeukonci() {
        // A rejection without a stored token does not mark the session invalid. The same kind of
        // rejection with a token does.
        odpovez(401, "")
        api.get("/auth/me")
        assertFalse(api.sezeniNeplati)
        nastaveni.token = "t"
        odpovez(403, "")
        api.get("/auth/me")
        assertTrue(api.sezeniNeplati)
    }

    @Test
    fun prilohaSOdpovediMimoJsonNeprojde() {
        // A non-JSON error page still gives a JSON result: ok is false and the raw body becomes
        // the error text.
        odpovez(502, "<html>Bad gateway</html>")
        val j = api.nahrajPrilohu("k1", "a.txt", "x".toByteArray(), "text/plain")
        assertFalse(j.optBoolean("ok"))
        assertEquals("<html>Bad gateway</html>", j.optString("error"))
    }
}
