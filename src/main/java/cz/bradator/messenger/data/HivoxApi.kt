/*
 * Wraps the Hivox messenger HTTP API in blocking calls that return plain Kotlin values. Every
 * request starts in stavitel, which joins the server address from Nastaveni with the path and adds
 * the stored bearer token. Each request then runs through proved, which turns a transport failure
 * into an Odpoved with code 0 instead of throwing. Only get retries once on another address when
 * the connection fails, and only get results can set sezeniNeplati on 401/403. Login writes the
 * token, name and user ID into Nastaveni, and later requests read them from there.
 */
package cz.bradator.messenger.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klient k messenger backendu Hivox. Autentizace je `Authorization: Bearer <token>`
 * z přihlášení (viz [prihlas]).
 */
class HivoxApi(private val nastaveni: Nastaveni) {

    /**
     * Result of one HTTP call: ok is OkHttp's isSuccessful (status 200–299), telo is the whole
     * body as text (empty when absent), and kod is the HTTP status, or 0 when no response arrived.
     */
    data class Odpoved(val ok: Boolean, val telo: String, val kod: Int)

    /** Builder nejdřív upraví [DuveraSentra], teprve potom se nastaví časové limity. */
    private val client = DuveraSentra.uprav(OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Every post body is sent as UTF-8 JSON with this type.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes are stripped from the address, so an address ending in "/" plus "/auth/me"
     * gives a single slash before "auth".
     */
    private fun url(cesta: String) = nastaveni.adresaServeru.trimEnd('/') + cesta

    /** Adresa serveru, na který se právě posílají požadavky. */
    fun adresa(): String = nastaveni.adresaServeru

    /**
     * The address and token are read from Nastaveni on each call, so a server change or a new
     * login applies to the next request. With a blank token, as before login, no Authorization
     * header is added.
     */
    private fun stavitel(cesta: String): Request.Builder {
        val b = Request.Builder().url(url(cesta))
        val token = nastaveni.token
        if (token.isNotBlank()) b.addHeader("Authorization", "Bearer $token")
        return b
    }

    /** Chyba spojení se vrací jako odpověď s kódem 0 a zprávou výjimky v těle. */
    private fun proved(request: Request): Odpoved = try {
        // use closes the response once the body has been read in full. A body that cannot be read
        // throws inside the try and also becomes code 0.
        client.newCall(request).execute().use { r ->
            Odpoved(r.isSuccessful, r.body?.string().orEmpty(), r.code)
        }
    } catch (e: Exception) {
        // A null exception message becomes an empty body, so telo is never null.
        Odpoved(false, e.message ?: "", 0)
    }

    /** `true`, když [Nastaveni.najdiZivouAdresu] našlo jinou adresu, která odpovídá. */
    private fun zkusJinouAdresu(): Boolean {
        // The address returned is not used here. Whether one was found is all that decides the
        // retry.
        return nastaveni.najdiZivouAdresu() != null
    }

    /** `true`, když server odmítl uložený token (401/403). */
    @Volatile
    var sezeniNeplati = false
        private set

    /**
     * prihlas does not clear the flag, so callers reset it here after the session is accepted
     * again.
     */
    fun sezeniPrijato() { sezeniNeplati = false }

    private fun vsimniSiOdmitnuti(o: Odpoved) {
        // A 401/403 sent without a stored token means no session was offered, so the flag stays
        // false.
        if ((o.kod == HTTP_UNAUTHORIZED || o.kod == HTTP_FORBIDDEN) && nastaveni.token.isNotBlank()) {
            sezeniNeplati = true
        }
    }

    fun get(cesta: String): Odpoved {
        val prvni = proved(stavitel(cesta).get().build())
        // Any nonzero code means the server answered, even with an error status, so no other
        // address is tried.
        if (prvni.kod != 0) { vsimniSiOdmitnuti(prvni); return prvni }   // server odpověděl

        // Spojení selhalo — zkusí se jiná adresa, pokud nějaká odpovídá.
        if (!zkusJinouAdresu()) return prvni
        // The request is rebuilt so its URL is read from Nastaveni again after the lookup. If this
        // attempt also fails, its code-0 result is returned.
        val druhy = proved(stavitel(cesta).get().build())
        vsimniSiOdmitnuti(druhy)
        return druhy
    }

    /**
     * Unlike get, this never retries on another address and never updates sezeniNeplati.
     */
    fun post(cesta: String, telo: JSONObject): Odpoved =
        proved(stavitel(cesta).post(telo.toString().toRequestBody(jsonType)).build())

    /** Nahraje přílohu do konverzace; když odpověď není JSON, vrátí `ok=false` s úryvkem těla. */
    fun nahrajPrilohu(conversationId: String, nazev: String, data: ByteArray, mime: String): JSONObject {
        // A blank MIME type falls back to application/octet-stream. The file goes in a single form
        // field named "file".
        val telo = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", nazev, data.toRequestBody((mime.ifBlank { "application/octet-stream" }).toMediaTypeOrNull()))
            .build()
        val r = proved(stavitel("/messenger/active/conversations/$conversationId/attachments")
            .post(telo).build())
        // A JSON reply is returned as-is, whether it reports success or failure. A body that is
        // not JSON, including a code-0 exception message, becomes ok=false with at most 200
        // characters of it as the error.
        return runCatching { JSONObject(r.telo) }
            .getOrElse { JSONObject().put("ok", false).put("error", r.telo.take(200)) }
    }

    /**
     * Přihlásí se k Hivoxu a uloží token, jméno a ID uživatele do [Nastaveni]. Vrací `Result`
     * s tokenem, nebo s lidským důvodem selhání.
     */
    fun prihlas(jmeno: String, heslo: String): Result<String> {
        val telo = JSONObject()
            .put("username", jmeno)
            .put("password", heslo)
            .put("ttl_hours", 720)   // 30 dní
        val o = post("/auth/login", telo)
        // Parsed before checking ok so that an error reply's detail field can supply the reason.
        val j = runCatching { JSONObject(o.telo) }.getOrNull()
        if (!o.ok) {
            // Without a detail field, the first 160 characters of the raw body are used. After a
            // connection failure that text is the exception message.
            val duvod = (j?.optString("detail")).orEmpty().ifBlank { o.telo.take(160) }
            return Result.failure(
                IllegalStateException(
                    when (o.kod) {
                        HTTP_UNAUTHORIZED -> "špatné jméno nebo heslo ($duvod)"
                        503 -> "server dočasně nemůže ověřit ($duvod)"
                        else -> "HTTP ${o.kod}: $duvod"
                    }
                )
            )
        }
        if (j == null) {
            return Result.failure(IllegalStateException("odpověď není JSON"))
        }
        // The token comes from session.token. If that is missing or blank, a top-level token field
        // is used instead.
        val token = j.optJSONObject("session")?.optString("token").orEmpty()
            .ifBlank { j.optString("token") }
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("přihlášení prošlo, ale token v odpovědi nenacházím: ${o.telo.take(200)}"))
        }
        // Nothing is stored unless a usable token arrived. Every earlier return leaves the
        // previous token, name and ID in place.
        nastaveni.token = token
        nastaveni.uzivatelskeJmeno = jmeno
        // A reply without a user object leaves the stored user ID empty.
        nastaveni.uzivatelId = j.optJSONObject("user")?.optString("id").orEmpty()
        return Result.success(token)
    }

    /**
     * Přihlásí se na zadanou adresu. Ta zůstane uložená jen po úspěchu; selhání (i neplatná
     * adresa) vrátí původní.
     */
    fun prihlaseniPodleHesla(adresa: String, jmeno: String, heslo: String): Result<String> {
        val puvodni = nastaveni.adresaServeru
        // The address must be set before prihlas, because stavitel reads it from Nastaveni.
        nastaveni.adresaServeru = adresa
        // An address OkHttp cannot parse makes Request.Builder.url throw before proved's try, and
        // runCatching catches it here. getOrThrow turns a failed login into an exception too, so
        // onFailure restores the old address in both cases.
        return runCatching { prihlas(jmeno, heslo).getOrThrow() }
            .onFailure { nastaveni.adresaServeru = puvodni }
    }

    /** Údaje o přihlášeném uživateli, nebo `null`. */
    fun kdoJsem(): JSONObject? {
        // Goes through get, so a 401/403 here sets sezeniNeplati.
        val o = get("/auth/me")
        if (!o.ok) return null
        // null covers both a failed request and a body that is not JSON.
        return runCatching { JSONObject(o.telo) }.getOrNull()
    }

    /** Krátké hlášení o stavu serveru. */
    fun stav(): String {
        val o = get("/messenger/active/status")
        if (!o.ok) return "API ${o.kod}: ${o.telo.take(140)}"
        val j = runCatching { JSONObject(o.telo) }.getOrNull() ?: return o.telo.take(140)
        // A reply whose ok field is not true is shown as raw text, cut to 140 characters.
        if (!j.optBoolean("ok")) return o.telo.take(140)
        return "Hivox OK · konverzací ${j.optInt("conversations")}"
    }

    /** Důvod, proč poslední [konverzace] nic nevrátila — prázdný, když dotaz prošel. */
    var duvodKonverzaci = ""
        private set

    /**
     * Fills duvodKonverzaci on failure so the UI can say why the list is empty.
     */
    fun konverzace(): List<ConversationRow> {
        val o = get("/messenger/active/conversations")
        if (!o.ok) {
            duvodKonverzaci = when (o.kod) {
                HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> "vypršelo přihlášení — odhlaste se a přihlaste znovu"
                // Code 0 is reached only after get has also tried another address, or found none.
                0 -> "server neodpovídá"
                else -> "server odpověděl ${o.kod}"
            }
            return emptyList()
        }
        // The reason is cleared on success so an old one doesn't stick. A success body without a
        // conversations array gives an empty list with an empty reason.
        duvodKonverzaci = ""
        val pole = runCatching { JSONObject(o.telo).optJSONArray("conversations") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<ConversationRow>()
        for (i in 0 until pole.length()) {
            // Entries that are not objects are skipped, and missing string fields become ""
            // through optString.
            val c = pole.optJSONObject(i) ?: continue
            ven += ConversationRow(
                c.optString("conversation_id"), c.optString("title"),
                c.optString("updated_at"),
                parentId = c.optString("parent_id"),
                kind = c.optString("kind"),
            )
        }
        return ven
    }

    /** Podskupiny konverzace; každá dostane rodiče [conversationId] a druh `group`. */
    fun podskupiny(conversationId: String): List<ConversationRow> {
        val o = get("/messenger/active/conversations/$conversationId/subgroups")
        // Failures return an empty list without setting any reason, unlike konverzace.
        if (!o.ok) return emptyList()
        // Here the list sits under items rather than conversations.
        val pole = runCatching { JSONObject(o.telo).optJSONArray("items") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<ConversationRow>()
        for (i in 0 until pole.length()) {
            val c = pole.optJSONObject(i) ?: continue
            ven += ConversationRow(
                c.optString("conversation_id"), c.optString("title"),
                c.optString("updated_at"),
                parentId = conversationId, kind = "group",
            )
        }
        return ven
    }

    fun zpravy(conversationId: String, limit: Int = 100): List<Zprava> {
        // limit goes straight into the query string.
        val o = get("/messenger/active/conversations/$conversationId/messages?limit=$limit")
        if (!o.ok) return emptyList()
        val pole = runCatching { JSONObject(o.telo).optJSONArray("messages") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<Zprava>()
        for (i in 0 until pole.length()) {
            val m = pole.optJSONObject(i) ?: continue
            // Missing message_type becomes "text" and missing key_version becomes 0. Arguments are
            // positional, so their order must match the Zprava constructor.
            ven += Zprava(
                m.optString("message_id"), m.optString("sender_user_id"),
                m.optString("sender_device_id"), m.optString("created_at"),
                m.optString("ciphertext_b64"), m.optString("nonce_b64"),
                m.optString("message_type", "text"),
                m.optInt("key_version", 0),
                m.optString("reply_to_message_id"),
            )
        }
        return ven
    }

    /** ID připnutých zpráv v konverzaci; seznam je pod klíčem `items`, případně `pins`. */
    fun piny(conversationId: String): List<String> {
        val o = get("/messenger/active/conversations/$conversationId/pins")
        if (!o.ok) return emptyList()
        val j = runCatching { JSONObject(o.telo) }.getOrNull() ?: return emptyList()
        // items wins when it is present. pins is read only when items is absent or not an array.
        val pole = j.optJSONArray("items") ?: j.optJSONArray("pins") ?: JSONArray()
        val ven = ArrayList<String>()
        for (i in 0 until pole.length()) {
            val p = pole.optJSONObject(i) ?: continue
            // Entries with a blank message_id are dropped.
            p.optString("message_id").ifBlank { null }?.let { ven += it }
        }
        return ven
    }

    /**
     * pin chooses between the /pin and /unpin paths. Both send the same body holding only
     * message_id.
     */
    fun pripni(conversationId: String, messageId: String, pin: Boolean = true): Odpoved =
        post(
            "/messenger/active/conversations/$conversationId/${if (pin) "pin" else "unpin"}",
            JSONObject().put("message_id", messageId),
        )

    /**
     * Forwards content that is already encrypted. This method only places the Base64 ciphertext
     * and nonce into the JSON body.
     */
    fun posliZpravu(
        conversationId: String, ciphertextB64: String, nonceB64: String, deviceId: String,
        keyVersion: Int = 0, replyToMessageId: String = "", messageType: String = "text",
    ): Odpoved {
        val telo = JSONObject()
            .put("ciphertext_b64", ciphertextB64)
            .put("nonce_b64", nonceB64)
            .put("message_type", messageType)
        // Odkaz na zprávu, na kterou se odpovídá, se posílá jen když je vyplněný.
        if (replyToMessageId.isNotBlank()) telo.put("reply_to_message_id", replyToMessageId)
        telo.put("sender_device_id", deviceId)
            .put("key_version", keyVersion)
        return post("/messenger/active/conversations/$conversationId/messages", telo)
    }

    /** Dvojice (počet zařízení celkem, počet zařízení s klíčem dané verze), null když se nenačetla. */
    fun poctyKlicu(conversationId: String, verze: Int = 1): Pair<Int, Int>? {
        // Same request as klicCeka, but only the two counters are read. A missing counter becomes
        // 0.
        val o = get("/messenger/active/keys/pending?conversation_id=$conversationId&key_version=$verze")
        if (!o.ok) return null
        val j = runCatching { JSONObject(o.telo) }.getOrNull() ?: return null
        // A failed request or an unreadable reply gives null; missing counts default to 0.
        return j.optInt("celkem_zarizeni", 0) to j.optInt("s_klicem", 0)
    }

    /**
     * A device that still needs the conversation key: its ID, its owner's user ID and its Base64
     * public key.
     */
    data class CizoZarizeni(val deviceId: String, val userId: String, val verejnyKlic: String)

    /** Přepíše šifrovaný obsah zprávy na novou verzi klíče; `true`, když server potvrdí převod. */
    fun prepisKlicZpravy(
        conversationId: String, messageId: String,
        ciphertextB64: String, nonceB64: String, verze: Int,
    ): Boolean {
        val o = post(
            "/messenger/active/conversations/$conversationId/messages/$messageId/rekey",
            JSONObject()
                .put("ciphertext_b64", ciphertextB64)
                .put("nonce_b64", nonceB64)
                .put("key_version", verze),
        )
        if (!o.ok) return false
        /**
         * Returns true only for a success status whose JSON has prevedeno set to true. A body that
         * is not JSON gives false.
         */
        return runCatching { JSONObject(o.telo).optBoolean("prevedeno") }.getOrDefault(false)
    }

    /** Zařízení, která ještě nemají klíč dané verze; bez ID nebo veřejného klíče se přeskočí. */
    fun klicCeka(conversationId: String, verze: Int = 1): List<CizoZarizeni> {
        val o = get("/messenger/active/keys/pending?conversation_id=$conversationId&key_version=$verze")
        if (!o.ok) return emptyList()
        // Same endpoint as poctyKlicu; here the ceka array is read.
        val pole = runCatching { JSONObject(o.telo).optJSONArray("ceka") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<CizoZarizeni>()
        for (i in 0 until pole.length()) {
            val d = pole.optJSONObject(i) ?: continue
            val deviceId = d.optString("device_id")
            val klic = d.optString("public_key_b64")
            // A device without an ID or a public key cannot be given a wrapped key, so it is
            // skipped. A missing user_id is allowed and becomes "".
            if (deviceId.isBlank() || klic.isBlank()) continue
            ven += CizoZarizeni(deviceId, d.optString("user_id"), klic)
        }
        return ven
    }

    /** Pošle na server klíč konverzace zabalený pro jedno zařízení. */
    fun zabalKlic(
        conversationId: String, deviceId: String, userId: String,
        obalB64: String, verze: Int = 1,
    ): Odpoved = post(
        "/messenger/active/keys/wrap",
        JSONObject()
            .put("conversation_id", conversationId)
            .put("device_id", deviceId)
            .put("user_id", userId)
            .put("wrapped_key_b64", obalB64)
            .put("key_version", verze),
    )

    /** Zabalené klíče pro toto zařízení jako dvojice (verze, obal). */
    fun mojeKlice(deviceId: String, conversationId: String = ""): List<Pair<Int, String>> {
        // An empty conversationId is still sent, as an empty conversation_id parameter.
        val o = get("/messenger/active/keys/mine?device_id=$deviceId&conversation_id=$conversationId")
        if (!o.ok) return emptyList()
        val pole = runCatching { JSONObject(o.telo).optJSONArray("klice") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<Pair<Int, String>>()
        for (i in 0 until pole.length()) {
            val k = pole.optJSONObject(i) ?: continue
            val obal = k.optString("wrapped_key_b64")
            // Missing key_version defaults to 1 here, whereas zpravy defaults to 0.
            if (obal.isNotBlank()) ven += k.optInt("key_version", 1) to obal
        }
        return ven
    }

    /** Veřejný klíč uživatele, nebo `""`, když žádný nemá. */
    fun verejnyKlic(userId: String): String {
        val o = get("/messenger/active/users/$userId/keys")
        if (!o.ok) return ""
        val pole = runCatching { JSONObject(o.telo).optJSONArray("keys") }.getOrNull() ?: JSONArray()
        // Bere se klíč zařízení, které bylo vidět naposledy (případně naposledy registrované).
        var nejlepsi = ""
        // Timestamps are compared as plain strings, so "newest" means greatest in text order.
        var kdy = ""
        for (i in 0 until pole.length()) {
            val k = pole.optJSONObject(i) ?: continue
            val t = k.optString("last_seen_at").ifBlank { k.optString("registered_at") }
            // The first entry is always taken, and any entry is taken while nejlepsi is still
            // blank. Later entries replace it only with a strictly greater time, so on a tie the
            // earlier entry stays. For example, with times "b" then "b", the first key is kept.
            if (nejlepsi.isBlank() || t > kdy) { nejlepsi = k.optString("public_key_b64"); kdy = t }
        }
        return nejlepsi
    }

    /** Členové konverzace jako dvojice (userId, jméno). */
    fun cleni(conversationId: String): List<Pair<String, String>> {
        val o = get("/messenger/active/conversations/$conversationId/members")
        if (!o.ok) return emptyList()
        val pole = runCatching { JSONObject(o.telo).optJSONArray("members") }.getOrNull() ?: JSONArray()
        val ven = ArrayList<Pair<String, String>>()
        for (i in 0 until pole.length()) {
            val m = pole.optJSONObject(i) ?: continue
            val u = m.optString("user_id")
            // Members without a user_id are skipped. A missing display_name becomes "".
            if (u.isNotBlank()) ven += u to m.optString("display_name")
        }
        return ven
    }

    /** Zaregistruje toto zařízení a jeho veřejný klíč na serveru. */
    fun registrujZarizeni(deviceId: String, verejnyKlic: String, nazev: String): Odpoved =
        post(
            "/messenger/active/devices/register",
            JSONObject()
                .put("device_id", deviceId)
                .put("public_key_b64", verejnyKlic)
                .put("device_name", nazev),
        )

    /** Aktuální režim přenosu, nebo `?`, když ho nelze zjistit. */
    fun rezimPrenosu(): String {
        val o = get("/messenger/active/transport/mode")
        if (!o.ok) return "?"
        // A reply without a mode field also gives "?".
        return runCatching { JSONObject(o.telo).optString("mode", "?") }.getOrDefault("?")
    }

    fun nastavRezim(rezim: String): Odpoved =
        post("/messenger/active/transport/mode", JSONObject().put("mode", rezim))

    /** Počet položek ve frontě k odeslání, nebo -1, když ho nelze zjistit. */
    fun coJeNaCeste(transport: String = ""): Int {
        // The transport parameter is added only when it is not blank.
        val o = get("/messenger/active/transport/outbox" + if (transport.isBlank()) "" else "?transport=$transport")
        if (!o.ok) return -1
        // A reply without a polozky array counts as 0, not -1. Only a failed request or a body
        // that is not JSON gives -1.
        return runCatching { JSONObject(o.telo).optJSONArray("polozky")?.length() ?: 0 }.getOrDefault(-1)
    }

    /**
     * One message as the server returns it. The content stays encrypted in ciphertextB64 with
     * nonceB64, and keyVersion is the key version the server reports for it.
     */
    data class Zprava(
        val messageId: String, val senderUserId: String, val senderDeviceId: String,
        val createdAt: String, val ciphertextB64: String, val nonceB64: String,
        val messageType: String, val keyVersion: Int = 0,
        val replyToMessageId: String = "",
    )

    companion object {
        /**
         * get treats both of these statuses as a rejected session. Login maps only 401 to "wrong
         * name or password".
         */
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
    }
}
