/*
 * Keeps client state (server origin, token, username, user id) in an encrypted preferences file,
 * and probes candidate server origins for one that answers. Each setter writes through with apply,
 * so getters read the new value at once. najdiZivouAdresu stores the first responding candidate as
 * adresaServeru, ulozPrihlaseni saves login details, and odhlas clears only the session fields.
 */
package cz.bradator.messenger.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL

/** Perzistentní stav klienta (EncryptedSharedPreferences). */
class Nastaveni(context: Context) {

    /**
     * Preference keys are encrypted with AES256-SIV and values with AES256-GCM under a master key;
     * the file name decides which stored state is read.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "hivox_nastaveni",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** Kandidáti adresy serveru ve výchozím pořadí; vlastnost `hivox.adresy` (čárkami) je nahradí. */
    private val adresyKZkouseni = System.getProperty("hivox.adresy")?.split(',') ?: listOf(
        "http://10.0.0.244:8000",
        "http://10.66.66.1:8000",
        "https://203.0.113.1:6661",
    )

    /** Uložená adresa serveru, jinak první kandidát. */
    var adresaServeru: String
        get() = prefs.getString("origin", null) ?: adresyKZkouseni.first()
        set(v) { prefs.edit().putString("origin", v.trim().trimEnd('/')).apply() }

    /** Projde kandidáty a vrátí první, co odpoví 200 na `/health` (krátký timeout), jinak null. */
    fun najdiZivouAdresu(): String? {
        // Candidates are tried in list order, so the first one that returns 200 wins even if later
        // ones are also up.
        for (adresa in adresyKZkouseni) {
            try {
                val spojeni = DuveraSentra.uprav(URL(adresa + "/health").openConnection()
                    as HttpURLConnection).let {
                    // HTTPS candidates get 5000 ms connect and read timeouts, plain HTTP ones 2500
                    // ms, so a dead HTTP host fails faster.
                    it.connectTimeout = if (adresa.startsWith("https")) 5000 else 2500
                    it.readTimeout = if (adresa.startsWith("https")) 5000 else 2500
                    it.requestMethod = "GET"; it
                }
                val kod = spojeni.responseCode
                spojeni.disconnect()
                // A 200 also persists the candidate through the setter, which trims whitespace and
                // trailing slashes; any other code or an exception moves on to the next candidate.
                if (kod == HttpURLConnection.HTTP_OK) { adresaServeru = adresa; return adresa }
            } catch (_: Exception) { /* další kandidát */ }
        }
        // Reached when every candidate fails, in which case the stored origin is left unchanged.
        return null
    }

    var token: String
        get() = prefs.getString("token", null) ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }

    var uzivatelskeJmeno: String
        get() = prefs.getString("username", null) ?: ""
        set(v) { prefs.edit().putString("username", v).apply() }

    var uzivatelId: String
        get() = prefs.getString("user_id", null) ?: ""
        set(v) { prefs.edit().putString("user_id", v).apply() }

    /**
     * Login status depends on the token alone; after odhlas the getter falls back to an empty
     * string, which reads as logged out.
     */
    val prihlasen: Boolean get() = token.isNotBlank()

    /** Po úspěšném přihlášení: adresa se uloží vždy, jméno jen když si ho má aplikace pamatovat. */
    fun ulozPrihlaseni(adresa: String, jmeno: String, pamatovat: Boolean) {
        adresaServeru = adresa
        // With pamatovat false, a previously remembered name is overwritten with an empty string.
        uzivatelskeJmeno = if (pamatovat) jmeno else ""
    }

    fun odhlas() {
        // Only the token and user id are removed, so the server origin and any remembered username
        // survive logout.
        prefs.edit().remove("token").remove("user_id").apply()
    }
}
