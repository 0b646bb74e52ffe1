/*
 * STAND-IN (stubs/): server messengeru Hivox v paměti na 127.0.0.1 (volný port), nesený
 * okhttp mockwebserverem. Dělá skutečnou práci podle toho, co aplikace posílá: účty s hesly
 * a tokeny (401 pro neznámý či odvolaný), konverzace s členy a podskupinami, zprávy jen jako
 * šifrový text, zařízení s veřejnými klíči, obaly klíčů, piny, režim přenosu s frontou, přílohy,
 * poznámky se složkami, sezení diktátu (přepis dělá pocketsphinx z Debianu) a WebSocket události.
 * Jen koncové body, pole a cesty, které aplikace volá a čte.
 */
package cz.bradator.messenger.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class HivoxServer {
    private class Konverzace(val id: String, val title: String, val rodic: String, val druh: String, val cleni: List<String>)
    private class Priloha(val data: ByteArray, val mime: String)
    private class Diktat(val zvuk: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream()) {
        @Volatile var prepis = ""
        @Volatile var prepsano = 0
        @Volatile var bezi = false
    }

    private val hesla = HashMap<String, String>()          // jméno → heslo
    private val tokeny = HashMap<String, String>()         // token → jméno
    private val konverzace = LinkedHashMap<String, Konverzace>()
    private val zpravy = HashMap<String, MutableList<JSONObject>>()
    private val zarizeni = LinkedHashMap<String, JSONObject>()
    private val obaly = ArrayList<JSONObject>()
    private val piny = HashMap<String, LinkedHashSet<String>>()
    private val rezimy = HashMap<String, String>()
    private val fronta = ArrayList<JSONObject>()
    private val prilohy = HashMap<String, Priloha>()
    private val slozky = ArrayList<JSONObject>()
    private val poznamky = ArrayList<JSONObject>()
    private val diktaty = java.util.concurrent.ConcurrentHashMap<String, Diktat>()
    private val sokety = HashMap<String, MutableList<WebSocket>>()
    private var citac = 0
    private val server = MockWebServer()
    private val spojeni = CopyOnWriteArrayList<Socket>()

    /** Adresa serveru bez koncového lomítka, např. http://127.0.0.1:41234. */
    val adresa: String get() = "http://127.0.0.1:${server.port}"

    fun start(): HivoxServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = obsluz(request)
        }
        // Přijatá spojení si server pamatuje, aby je odpoj() mohlo přerušit.
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { spojeni += it }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, adresa: InetAddress) = throw UnsupportedOperationException()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    /** Výchozí data pro spuštění i testy: dva uživatelé, jejich konverzace s podskupinou, složka s poznámkou. */
    fun seed(): HivoxServer = synchronized(this) {
        hesla["jana"] = "heslo-jana"
        hesla["petr"] = "heslo-petr"
        konverzace["k1"] = Konverzace("k1", "Jana a Petr", "", "direct", listOf("jana", "petr"))
        konverzace["k1-vylet"] = Konverzace("k1-vylet", "Výlet", "k1", "group", listOf("jana", "petr"))
        slozky += JSONObject().put("id", "s1").put("nazev", "Práce").put("vlastnik", "jana")
        poznamky += JSONObject().put("id", "p0").put("nazev", "Porada").put("slozka", "s1").put("vlastnik", "jana")
            .put("text", "# Porada\n- rozpočet\n- **termíny**")
        this
    }

    /** Nový token uživatele, jako po přihlášení (pro testy, které jednají za druhou stranu). */
    fun token(jmeno: String): String = synchronized(this) { novyToken(jmeno) }

    /** Odvolá všechny tokeny uživatele; další požadavky s nimi dostanou 401. */
    fun odvolej(jmeno: String) = synchronized(this) { tokeny.values.removeAll { it == jmeno } }

    /** Pošle rámec (např. událost call_incoming) na všechny WebSockety uživatele. */
    fun udalost(jmeno: String, ramec: String) = synchronized(this) { sokety[jmeno].orEmpty().forEach { it.send(ramec) } }

    /** Počet otevřených WebSocketů uživatele. */
    fun sokety(jmeno: String) = synchronized(this) { sokety[jmeno].orEmpty().size }

    /** Výpadek sítě: přeruší všechna otevřená spojení včetně WebSocketů; server poslouchá dál. */
    fun odpoj() {
        synchronized(this) { sokety.clear() }
        spojeni.forEach { it.close() }
    }

    /** Přílohu s tímto názvem server pošle po částech jen napůl a spojení utrhne (výpadek uprostřed stahování). */
    @Volatile var utrhniPrilohu = ""

    private fun novyToken(jmeno: String) = UUID.randomUUID().toString().also { tokeny[it] = jmeno }
    private fun ted() = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
    private fun odpoved(kod: Int, telo: Any) = MockResponse().setResponseCode(kod)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(telo.toString())
    private fun chyba(kod: Int, detail: String) = odpoved(kod, JSONObject().put("detail", detail))
    private fun pole(seznam: Iterable<JSONObject>) = JSONArray().also { a -> seznam.forEach { a.put(it) } }
    private fun ok() = JSONObject().put("ok", true)

    private fun obsluz(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val cesta = url.encodedPath
        if (cesta == "/health") return odpoved(200, ok())
        if (cesta.startsWith("/prilohy/")) return synchronized(this) {
            prilohy[url.pathSegments[1]]?.let {
                MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.data))
                    .apply { if (url.pathSegments[2] == utrhniPrilohu) setChunkedBody(Buffer().write(it.data), 64).socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }
            } ?: chyba(404, "příloha neexistuje")
        }
        val telo = if (r.method == "POST") r.body.readByteArray() else ByteArray(0)
        val json = runCatching { JSONObject(String(telo)) }.getOrElse { JSONObject() }
        if (cesta == "/auth/login") return synchronized(this) {
            val jmeno = json.optString("username")
            if (hesla[jmeno] == null || hesla[jmeno] != json.optString("password")) {
                chyba(401, "neplatné přihlašovací údaje")
            } else odpoved(200, JSONObject().put("session", JSONObject().put("token", novyToken(jmeno)))
                .put("user", JSONObject().put("id", jmeno).put("username", jmeno)))
        }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ") ?: url.queryParameter("token")
        val ja = synchronized(this) { tokeny[token] } ?: return chyba(401, "neplatný token")
        if (cesta.startsWith("/prepis-proud/")) return diktat(cesta.removePrefix("/prepis-proud/"), json)
        return synchronized(this) {
            when {
                cesta == "/auth/me" -> odpoved(200, JSONObject().put("id", ja).put("username", ja))
                cesta.startsWith("/messenger/active/") ->
                    messenger(r.method!!, url.pathSegments.drop(2), url, ja, json, telo, r.getHeader("Content-Type").orEmpty())
                cesta.startsWith("/poznamky/") -> poznamky(url.pathSegments.drop(1), url.queryParameter("slozka"), ja, json)
                else -> chyba(404, "neznámá cesta")
            }
        }
    }

    private fun messenger(
        metoda: String, c: List<String>, url: okhttp3.HttpUrl, ja: String, json: JSONObject,
        telo: ByteArray, typ: String,
    ): MockResponse {
        val moje = konverzace.values.filter { ja in it.cleni }
        when (c.firstOrNull()) {
            "ws" -> return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) =
                    synchronized(this@HivoxServer) { sokety.getOrPut(ja) { ArrayList() } += webSocket }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let {}
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = odpoj(ja, webSocket)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = odpoj(ja, webSocket)
            })
            "status" -> return odpoved(200, ok().put("conversations", konverzace.size))
            "conversations" -> if (c.size == 1) return odpoved(200, JSONObject().put("conversations", pole(moje.map {
                JSONObject().put("conversation_id", it.id).put("title", it.title).put("updated_at", zpravy[it.id]?.lastOrNull()?.optString("created_at").orEmpty())
                    .put("parent_id", it.rodic).put("kind", it.druh)
            })))
            "devices" -> {
                val id = json.optString("device_id")
                zarizeni[id] = JSONObject().put("device_id", id).put("user_id", ja).put("public_key_b64", json.optString("public_key_b64"))
                    .put("device_name", json.optString("device_name")).put("registered_at", ted()).put("last_seen_at", ted())
                return odpoved(200, ok())
            }
            "transport" -> return if (c.getOrNull(1) == "mode") {
                if (metoda == "POST") {
                    rezimy[ja] = json.optString("mode", "auto")
                    // Mimo skrytý režim jdou zprávy zase datovým spojením, fronta se vyprázdní.
                    if (rezimy[ja] != "stealth") fronta.removeAll { it.optString("user_id") == ja }
                }
                odpoved(200, JSONObject().put("mode", rezimy[ja] ?: "auto"))
            } else odpoved(200, JSONObject().put("polozky", pole(fronta.filter {
                it.optString("user_id") == ja && (url.queryParameter("transport") ?: it.optString("transport")) == it.optString("transport")
            })))
            "users" -> return odpoved(200, JSONObject().put("keys", pole(zarizeni.values.filter { it.optString("user_id") == c[1] })))
            "keys" -> return klice(c.getOrNull(1), url, ja, json, moje)
        }
        val k = konverzace[c.getOrNull(1)]
        if (c.firstOrNull() != "conversations" || k == null) return chyba(404, "neznámá cesta")
        if (ja !in k.cleni) return chyba(403, "nejste členem konverzace")
        val seznam = zpravy.getOrPut(k.id) { ArrayList() }
        val pinyK = piny.getOrPut(k.id) { LinkedHashSet() }
        return when (c.getOrNull(2)) {
            "members" -> odpoved(200, JSONObject().put("members", pole(k.cleni.map {
                JSONObject().put("user_id", it).put("display_name", it.replaceFirstChar(Char::uppercase))
            })))
            "subgroups" -> odpoved(200, JSONObject().put("items", pole(konverzace.values.filter { it.rodic == k.id }.map {
                JSONObject().put("conversation_id", it.id).put("title", it.title).put("updated_at", "")
            })))
            "pins" -> odpoved(200, JSONObject().put("items", pole(pinyK.map { JSONObject().put("message_id", it) })))
            "pin" -> { pinyK += json.optString("message_id"); odpoved(200, ok()) }
            "unpin" -> { pinyK -= json.optString("message_id"); odpoved(200, ok()) }
            "attachments" -> {
                val hranice = typ.toMediaType().parameter("boundary") ?: return chyba(400, "čekám multipart")
                val cast = MultipartReader(Buffer().write(telo), hranice).nextPart() ?: return chyba(400, "chybí soubor")
                val nazev = Regex("filename=\"([^\"]*)\"").find(cast.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: "soubor"
                val mime = cast.headers["Content-Type"] ?: "application/octet-stream"
                val data = cast.body.readByteArray()
                val id = "a${++citac}"
                prilohy[id] = Priloha(data, mime)
                odpoved(200, ok().put("odkaz", "/prilohy/$id/" + URLEncoder.encode(nazev, "UTF-8"))
                    .put("nazev", nazev).put("velikost", data.size).put("mime", mime))
            }
            "messages" -> when {
                c.size == 3 && metoda == "GET" -> odpoved(200, JSONObject().put("messages",
                    pole(seznam.takeLast(url.queryParameter("limit")?.toIntOrNull() ?: 100))))
                c.size == 3 -> {
                    val z = JSONObject().put("message_id", "m${++citac}").put("sender_user_id", ja).put("created_at", ted())
                    for (p in listOf("ciphertext_b64", "nonce_b64", "message_type", "sender_device_id", "key_version", "reply_to_message_id")) {
                        if (json.has(p)) z.put(p, json.get(p))
                    }
                    seznam += z
                    if (rezimy[ja] == "stealth") fronta += JSONObject().put("user_id", ja).put("transport", "ble")
                        .put("message_id", z.getString("message_id")).put("conversation_id", k.id)
                    val udalost = JSONObject().put("event", "message").put("conversation_id", k.id).put("message_id", z.getString("message_id"))
                    k.cleni.filter { it != ja }.forEach { udalost(it, udalost.toString()) }
                    odpoved(200, ok().put("message_id", z.getString("message_id")))
                }
                c.getOrNull(4) == "rekey" -> {
                    val z = seznam.find { it.optString("message_id") == c[3] } ?: return chyba(404, "zpráva neexistuje")
                    z.put("ciphertext_b64", json.optString("ciphertext_b64")).put("nonce_b64", json.optString("nonce_b64"))
                        .put("key_version", json.optInt("key_version"))
                    odpoved(200, JSONObject().put("prevedeno", true))
                }
                else -> chyba(404, "neznámá cesta")
            }
            else -> chyba(404, "neznámá cesta")
        }
    }

    private fun odpoj(ja: String, soket: WebSocket) = synchronized(this) { sokety[ja]?.remove(soket); Unit }

    private fun klice(co: String?, url: okhttp3.HttpUrl, ja: String, json: JSONObject, moje: List<Konverzace>): MockResponse {
        val kid = url.queryParameter("conversation_id") ?: json.optString("conversation_id")
        val verze = url.queryParameter("key_version")?.toIntOrNull() ?: json.optInt("key_version", 1)
        val k = moje.find { it.id == kid } ?: if (co == "mine" && kid.isBlank()) null else return chyba(403, "nejste členem konverzace")
        return when (co) {
            "pending" -> {
                val clenska = zarizeni.values.filter { it.optString("user_id") in k!!.cleni }
                val sKlicem = clenska.filter { d -> obaly.any { jeObal(it, kid, verze, d) } }
                odpoved(200, JSONObject().put("celkem_zarizeni", clenska.size).put("s_klicem", sKlicem.size)
                    .put("ceka", pole((clenska - sKlicem.toSet()).map {
                        JSONObject().put("device_id", it.optString("device_id")).put("user_id", it.optString("user_id")).put("public_key_b64", it.optString("public_key_b64"))
                    })))
            }
            "wrap" -> {
                val cil = zarizeni[json.optString("device_id")]
                if (cil == null || cil.optString("user_id") !in k!!.cleni) return chyba(400, "zařízení není člena konverzace")
                obaly.removeAll { jeObal(it, kid, verze, cil) }
                obaly += JSONObject().put("conversation_id", kid).put("device_id", cil.optString("device_id")).put("user_id", cil.optString("user_id"))
                    .put("key_version", verze).put("wrapped_key_b64", json.optString("wrapped_key_b64"))
                odpoved(200, ok())
            }
            "mine" -> {
                val zar = url.queryParameter("device_id")
                if (zarizeni[zar]?.optString("user_id") != ja) return chyba(403, "cizí zařízení")
                odpoved(200, JSONObject().put("klice", pole(obaly.filter {
                    it.optString("device_id") == zar && (kid.isBlank() || it.optString("conversation_id") == kid)
                })))
            }
            else -> chyba(404, "neznámá cesta")
        }
    }

    /** Obal klíče konverzace [kid] ve verzi [verze] pro [zarizeni]. */
    private fun jeObal(obal: JSONObject, kid: String, verze: Int, zarizeni: JSONObject) =
        obal.optString("conversation_id") == kid && obal.optInt("key_version") == verze &&
            obal.optString("device_id") == zarizeni.optString("device_id")

    private fun poznamky(c: List<String>, slozka: String?, ja: String, json: JSONObject): MockResponse {
        val moje = poznamky.filter { it.optString("vlastnik") == ja }
        val p = moje.find { it.optString("id") == c.getOrNull(1) }
        return when (c.firstOrNull()) {
            "seznam" -> odpoved(200, JSONObject().put("poznamky", pole(moje.filter { slozka.isNullOrBlank() || it.optString("slozka") == slozka })))
            "slozky" -> odpoved(200, JSONObject().put("slozky", pole(slozky.filter { it.optString("vlastnik") == ja })))
            "uloz" -> {
                val id = "p${++citac}"
                poznamky += JSONObject().put("id", id).put("vlastnik", ja).put("nazev", json.optString("nazev"))
                    .put("text", json.optString("text")).put("slozka", json.optString("slozka"))
                odpoved(200, ok().put("id", id))
            }
            "uprav" -> if (p == null) chyba(404, "poznámka neexistuje") else {
                p.put("nazev", json.optString("nazev")).put("text", json.optString("text")); odpoved(200, ok())
            }
            "smaz" -> if (p == null) chyba(404, "poznámka neexistuje") else { poznamky.remove(p); odpoved(200, ok()) }
            else -> chyba(404, "neznámá cesta")
        }
    }

    /** Diktát: start otevře sezení, zvuk přidá PCM (16 kHz mono 16 bit) a vrátí průběžný přepis, ukonci přepíše vše. */
    private fun diktat(co: String, json: JSONObject): MockResponse {
        if (co == "start") return UUID.randomUUID().toString().let { diktaty[it] = Diktat(); odpoved(200, JSONObject().put("sezeni", it)) }
        val d = diktaty[json.optString("sezeni")] ?: return chyba(404, "sezení neexistuje")
        return when (co) {
            "zvuk" -> {
                val zvuk = synchronized(d) { d.zvuk.write(Base64.getDecoder().decode(json.optString("pcm_b64"))); d.zvuk.toByteArray() }
                // Průběžný přepis se počítá na pozadí, vždy když přibude aspoň sekunda zvuku.
                if (!d.bezi && zvuk.size - d.prepsano >= 32_000) {
                    d.bezi = true
                    Thread { d.prepis = prepis(zvuk); d.prepsano = zvuk.size; d.bezi = false }.start()
                }
                odpoved(200, JSONObject().put("hotove", d.prepis).put("rozpracovane", ""))
            }
            "ukonci" -> {
                diktaty.remove(json.optString("sezeni"))
                val syrovy = prepis(synchronized(d) { d.zvuk.toByteArray() })
                // Učesání je jen náhrada: velké první písmeno a tečka na konci.
                val text = if (!json.optBoolean("uprav") || syrovy.isBlank()) syrovy
                else syrovy.replaceFirstChar(Char::uppercase).let { if (it.endsWith(".")) it else "$it." }
                odpoved(200, JSONObject().put("text", text).put("syrovy", syrovy))
            }
            else -> chyba(404, "neznámá cesta")
        }
    }

    /** Přepis PCM přes pocketsphinx_continuous (balíky pocketsphinx a pocketsphinx-en-us). */
    private fun prepis(pcm: ByteArray): String {
        val wav = File.createTempFile("diktat", ".wav")
        try {
            val hlavicka = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray())
                putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(pcm.size)
            }
            wav.writeBytes(hlavicka.array() + pcm)
            val proces = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val vystup = proces.inputStream.bufferedReader().readText()
            proces.waitFor(60, TimeUnit.SECONDS)
            return vystup.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            wav.delete()
        }
    }
}
