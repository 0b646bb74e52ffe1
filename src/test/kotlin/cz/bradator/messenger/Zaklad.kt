/*
 * Shared base for the UI and service tests. Each test instance starts a freshly seeded HivoxServer
 * on a free loopback port and publishes its address in the hivox.adresy system property. An empty
 * compose rule lets each test launch MainActivity itself through ActivityScenario. The helpers
 * find nodes by visible text and keep text fields (nodes with a set-text action) apart from
 * everything else. http() acts as any seeded user against the same server, and konec stops the
 * server after every test.
 */
package cz.bradator.messenger

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cz.bradator.messenger.data.Nastaveni
import cz.bradator.messenger.stubs.HivoxServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Rule

/** Společný základ: čerstvý stand-in server na test, aplikace se spouští přes ActivityScenario. */
abstract class Zaklad {
    /**
     * Field initialisers run when JUnit creates the test instance, so the property is set before
     * any test launches the app.
     */
    val server = HivoxServer().seed().start().also { System.setProperty("hivox.adresy", it.adresa) }
    @get:Rule val ui = createEmptyComposeRule()
    val kontext: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Created once per test, on first use.
     */
    val nastaveni by lazy { Nastaveni(kontext) }

    /**
     * Any failure while stopping is discarded, so it cannot hide the test's own result.
     */
    @After fun konec() = runCatching { server.stop() }.let {}

    fun spust(intent: Intent = Intent(kontext, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    fun cekej(text: String, presne: Boolean = false, ms: Long = 10_000) = try {
        // Matches a substring unless presne is set. Text fields are excluded, so typed input never
        // satisfies the wait.
        ui.waitUntil(ms) { ui.onAllNodes(hasText(text, !presne) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On a timeout this prints every text under the first root, using the unmerged tree, then
        // rethrows so the test still fails.
        println("Čekání na „$text“ marné, obrazovka: " + cz.bradator.messenger.stubs.Spustit.texty(ui.onAllNodes(androidx.compose.ui.test.isRoot(), true).fetchSemanticsNodes().first()))
        throw e
    }

    fun pole(popisek: String) = ui.onNode(hasText(popisek) and hasSetTextAction())

    /** Uzel s textem mimo textová pole (psaný text je i v poli). */
    fun uzel(text: String) = ui.onNode(hasText(text) and !hasSetTextAction())

    /**
     * Waits for the exact text before clicking, so a missing label fails with the screen dump
     * rather than a bare node error.
     */
    fun klikni(text: String) = cekej(text, true).let { uzel(text).performClick() }

    /** Přihlásí se přes přihlašovací obrazovku a počká na hlavní obrazovku. */
    fun prihlas(jmeno: String = "jana", pamatovat: Boolean = false): ActivityScenario<MainActivity> {
        val aktivita = spust()
        pole("Uživatelské jméno").performTextInput(jmeno)
        // Passwords follow the seeded pattern heslo-name.
        pole("Heslo").performTextInput("heslo-$jmeno")
        if (pamatovat) ui.onNode(isToggleable()).performClick()
        klikni("Přihlásit")
        // Login counts as done once a node containing Hivox OK appears.
        cekej("Hivox OK")
        return aktivita
    }

    /** Požadavek na server za uživatele [jmeno] (druhá strana konverzace); vrací tělo odpovědi jako JSON. */
    fun http(jmeno: String, cesta: String, telo: JSONObject? = null): JSONObject {
        // server.token issues a new token on every call, so each request authenticates as a new
        // session of that user.
        val r = Request.Builder().url(server.adresa + cesta).header("Authorization", "Bearer ${server.token(jmeno)}")
        if (telo != null) r.post(telo.toString().toRequestBody("application/json".toMediaType()))
        // The body is always parsed as a JSON object: an error reply with a detail field parses,
        // while a non-JSON body throws.
        return OkHttpClient().newCall(r.build()).execute().use { JSONObject(it.body!!.string()) }
    }
}
