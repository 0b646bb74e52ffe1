/*
 * Shows one encrypted conversation thread and lets the user switch between its topics. One
 * composable owns all the state holders and passes them to the decrypt helper, the message menu
 * and the bubbles, so all of them share the same current key. Opening the screen loads members,
 * the counterpart's public key and topics once. Each topic switch resets the key state, asks the
 * key manager for the current conversation key, and then polls messages and pins every three
 * seconds. Text and file attachments both go through odesli, and each send ends by reloading the
 * list.
 */
package cz.bradator.messenger.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.bradator.messenger.HivoxSluzba
import cz.bradator.messenger.Panel
import cz.bradator.messenger.Skryty
import cz.bradator.messenger.crypto.MessengerCrypto
import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.KlicStore
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.SpravceKlicu
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Typy zpráv, jejichž obsah je JSON přílohy (odkaz, nazev, velikost, mime). */
internal val PRILOHY = setOf("image", "video", "audio", "voice", "file", "table")

/** Barva vedlejších textů v bublinách. */
internal val Ztlumene = Color(0xFF8FA9B2)

/** Text zprávy; co rozšifrovat nejde, ukáže zástupný text místo pádu. */
internal fun rozsifruj(
    spravceKlicu: SpravceKlicu, aktivniId: MutableState<String>, ckVerze: MutableState<Int>,
    ck: MutableState<String>, klicProtejsku: MutableState<String>, identita: MessengerIdentity,
    zprava: HivoxApi.Zprava,
): String = runCatching {
    // Verze 0 = klíč odvozený z vlastního soukromého a protějškova veřejného klíče.
    val klic = if (zprava.keyVersion > 0) Base64.decode(
        if (zprava.keyVersion == ckVerze.value && ck.value.isNotBlank()) ck.value
        else spravceKlicu.klicVerze(aktivniId.value, zprava.keyVersion), Base64.NO_WRAP,
    ) else MessengerCrypto.deriveConversationKey(identita.privateKeyB64, klicProtejsku.value, aktivniId.value)
    // For key versions above zero, the cached conversation key is used only if its version matches
    // the message and it is not blank. Otherwise the key manager is asked for that exact version.
    // For example, with version 2 cached, a version 2 message uses the cache and a version 1
    // message asks klicVerze. A missing key, a bad key or a decrypt exception gives the
    // placeholder text.
    MessengerCrypto.decrypt(klic, zprava.ciphertextB64, zprava.nonceB64)
}.getOrDefault("[nelze dešifrovat]")

/** Nabídka jedné zprávy: odpověď, připnutí a převod zprávy na klíč konverzace. */
internal fun ZpravaMenu(
    zprava: HivoxApi.Zprava, scope: CoroutineScope, api: HivoxApi, konverzaceId: String,
    rodicId: String, spravceKlicu: SpravceKlicu, identita: MessengerIdentity,
    nabidkaId: MutableState<String>, odpovedNa: MutableState<HivoxApi.Zprava?>,
    piny: MutableState<List<String>>, aktivniId: MutableState<String>,
    temata: MutableState<List<ConversationRow>>, ckVerze: MutableState<Int>, ck: MutableState<String>,
    jmena: MutableState<Map<String, String>>, klicProtejsku: MutableState<String>,
    zpravy: MutableState<List<HivoxApi.Zprava>>, hlaska: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    val pripnuta = zprava.messageId in piny.value
    DropdownMenuItem(text = { Text("Odpovědět") }, onClick = { odpovedNa.value = zprava; nabidkaId.value = "" })
    DropdownMenuItem(text = { Text(if (pripnuta) "Odepnout" else "Připnout") }, onClick = {
        nabidkaId.value = ""
        scope.launch {
            // After toggling, the pin list is replaced with the server's list rather than edited
            // locally, so it matches what the server stored.
            piny.value = withContext(Dispatchers.IO) {
                api.pripni(konverzaceId, zprava.messageId, !pripnuta); api.piny(konverzaceId)
            }
        }
    })
    if (zprava.keyVersion == 0 && ck.value.isNotBlank()) {
        // Offered only for messages still under the derived version 0 key, and only once a
        // conversation key is loaded. The text is decrypted with the derived key and encrypted
        // again under the current key and version.
        DropdownMenuItem(text = { Text("Převést na klíč konverzace") }, onClick = {
            nabidkaId.value = ""
            scope.launch {
                // Any failure in decrypting, encrypting or the request gives false. Messages are
                // reloaded in both cases, so the list shows what the server actually holds.
                val hotovo = withContext(Dispatchers.IO) {
                    runCatching {
                        val text = MessengerCrypto.decrypt(MessengerCrypto.deriveConversationKey(
                            identita.privateKeyB64, klicProtejsku.value, konverzaceId), zprava.ciphertextB64, zprava.nonceB64)
                        val (c, n) = MessengerCrypto.encrypt(Base64.decode(ck.value, Base64.NO_WRAP), text)
                        api.prepisKlicZpravy(konverzaceId, zprava.messageId, c, n, ckVerze.value)
                    }.getOrDefault(false).also { zpravy.value = api.zpravy(konverzaceId) }
                }
                // A successful conversion clears any earlier notice.
                hlaska.value = if (hotovo) "" else "Zprávu se nepodařilo převést."
            }
        })
    }
}

/** Náhled obrázku v bublině: ťuknutí otevře prohlížeč, dlouhé podržení nabídku. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NahledObrazku(adresa: String, onKlik: () -> Unit, onDlouho: () -> Unit) {
    // While no image is available, a placeholder box with the same size and click handlers is
    // shown, so tap and long press work either way.
    val obrazek = nactiObrazek(adresa)
    val m = Modifier.size(160.dp).combinedClickable(onClick = onKlik, onLongClick = onDlouho)
    obrazek?.let { Image(it.asImageBitmap(), "Náhled obrázku", m, contentScale = ContentScale.Crop) }
        ?: Box(m.background(Panel), contentAlignment = Alignment.Center) { Text("Obrázek", color = Ztlumene) }
}

/** Náhled videa v bublině (první snímek, dokud není, jen ▶); ovládá se jako [NahledObrazku]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NahledVidea(adresa: String, onKlik: () -> Unit, onDlouho: () -> Unit) {
    // Restarts whenever the address changes and starts as null. Any failure to read the first
    // frame leaves it null, so only the play mark is shown.
    val snimek by produceState<Bitmap?>(null, adresa) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                MediaMetadataRetriever().run { setDataSource(adresa, emptyMap()); getFrameAtTime(0).also { release() } }
            }.getOrNull()
        }
    }
    // 160 by 90 dp is a 16:9 frame. The play mark is drawn over the frame in every case.
    Box(Modifier.size(160.dp, 90.dp).background(Color.Black).combinedClickable(onClick = onKlik, onLongClick = onDlouho),
        contentAlignment = Alignment.Center) {
        snimek?.let { Image(it.asImageBitmap(), "Náhled videa", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Text("▶", color = Color.White, fontSize = 28.sp)
    }
}

/** Vlákno konverzace: témata (podskupiny), šifrované zprávy, odpovědi, piny a přílohy. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VlaknoKonverzace(
    api: HivoxApi, identita: MessengerIdentity, conversationId: String, title: String,
    back: () -> Unit, skryty: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val spravceKlicu = remember { SpravceKlicu(api, identita, KlicStore(context)) }
    // Starts at the main conversation; choosing a topic replaces it with that topic's id.
    val aktivniId = remember { mutableStateOf(conversationId) }
    val temata = remember { mutableStateOf(emptyList<ConversationRow>()) }
    val jmena = remember { mutableStateOf(emptyMap<String, String>()) }
    // The counterpart's public key, used to derive version 0 keys.
    val klicProtejsku = remember { mutableStateOf("") }
    val ck = remember { mutableStateOf("") }
    val ckVerze = remember { mutableStateOf(0) }
    val zpravy = remember { mutableStateOf(emptyList<HivoxApi.Zprava>()) }
    val piny = remember { mutableStateOf(emptyList<String>()) }
    val odpovedNa = remember { mutableStateOf<HivoxApi.Zprava?>(null) }
    val nabidkaId = remember { mutableStateOf("") }
    val hlaska = remember { mutableStateOf("") }
    // The attachment open in the viewer as url, name and type; null means the viewer is closed.
    val prohlizec = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var koncept by remember { mutableStateOf("") }
    val seznam = rememberLazyListState()
    fun text(z: HivoxApi.Zprava) = rozsifruj(spravceKlicu, aktivniId, ckVerze, ck, klicProtejsku, identita, z)

    // Reads the id once, so messages and pins always come from the same topic even if the user
    // switches during the requests.
    suspend fun nactiZpravy() = withContext(Dispatchers.IO) {
        val id = aktivniId.value
        zpravy.value = api.zpravy(id)
        piny.value = api.piny(id)
    }

    // Služba neoznamuje zprávy otevřeného vlákna; po odchodu zase oznamuje všechny.
    DisposableEffect(aktivniId.value) {
        HivoxSluzba.spust(context, aktivniId.value)
        onDispose { HivoxSluzba.spust(context) }
    }
    // Keyed on the main conversation, not the topic. Members, the counterpart key and the topic
    // list are loaded once per screen. The counterpart is the first member whose id is not this
    // user.
    LaunchedEffect(conversationId) {
        withContext(Dispatchers.IO) {
            val cleni = api.cleni(conversationId)
            jmena.value = cleni.toMap()
            cleni.firstOrNull { it.first != identita.userId }?.let { klicProtejsku.value = api.verejnyKlic(it.first) }
            temata.value = api.podskupiny(conversationId)
        }
    }
    // The key, version and reply target are reset first, so a key from the previous topic is never
    // used for the new one. If the key manager gives null, version 0 and a blank key remain, and
    // decryption falls back to derived keys. The polling loop stops when the topic changes or the
    // screen leaves composition.
    LaunchedEffect(aktivniId.value) {
        ck.value = ""; ckVerze.value = 0; odpovedNa.value = null
        withContext(Dispatchers.IO) { spravceKlicu.zajisti(aktivniId.value) }?.let { (v, k) -> ckVerze.value = v; ck.value = k }
        // Zprávy druhé strany přibývají, i když je vlákno otevřené.
        while (true) { nactiZpravy(); delay(3_000) }
    }
    // Keyed on the message count, so a poll that returns the same number of messages does not jump
    // the list back to the bottom.
    LaunchedEffect(zpravy.value.size) { if (zpravy.value.isNotEmpty()) seznam.scrollToItem(zpravy.value.size - 1) }

    // The draft is cleared only after a successful text send; an attachment send keeps what the
    // user has typed. Failures show the exception message.
    fun odesli(obsah: String, typ: String = "text") = scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                odesliZpravu(spravceKlicu, aktivniId.value, obsah, identita, api, ck, ckVerze, klicProtejsku, odpovedNa, typ)
            }
        }.onSuccess { if (typ == "text") koncept = ""; hlaska.value = "" }
            .onFailure { hlaska.value = "Neodesláno: ${it.message}" }
        // Reloads whether or not sending succeeded.
        nactiZpravy()
    }

    // The name comes from the display name column, then the URI's last path segment, then a fixed
    // fallback. The type comes from the resolver, then a guess from the name, then generic binary.
    // After upload, the server's JSON reply is sent as the message content, with a kind taken from
    // the type's first part. For example, image/png becomes image and application/pdf becomes
    // file.
    val vyberSouboru = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val cr = context.contentResolver
            val data = posliSouborData(cr, uri) ?: run { hlaska.value = "Soubor nejde přečíst."; return@launch }
            val nazev = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "soubor"
            val mime = cr.getType(uri) ?: URLConnection.guessContentTypeFromName(nazev) ?: "application/octet-stream"
            val odpoved = withContext(Dispatchers.IO) { posliSouborOdpoved(api, nazev, data, mime, aktivniId) }
            // A failed upload stops here, so no message pointing to a missing file is sent.
            if (!odpoved.optBoolean("ok")) { hlaska.value = "Nahrání selhalo: ${odpoved.optString("error")}"; return@launch }
            odesli(odpoved.toString(), when (mime.substringBefore('/')) {
                "image" -> "image"; "video" -> "video"; "audio" -> "audio"; else -> "file"
            })
        }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Text("Zpět") }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (skryty) Text("SKRYTÝ REŽIM", color = Skryty, fontSize = 11.sp)
        }
        // The row appears only when topics exist. Its first button stands for the main
        // conversation, and the button of the current topic is disabled.
        if (temata.value.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
            for (t in listOf(ConversationRow(conversationId, "Hlavní", "")) + temata.value) {
                TextButton(onClick = { aktivniId.value = t.id }, enabled = aktivniId.value != t.id) { Text(t.title.ifBlank { "Téma" }) }
            }
        }
        // Pinned messages are decrypted the same way as bubbles and cut to 60 characters.
        for (z in zpravy.value.filter { it.messageId in piny.value }) {
            Text("📌 ${text(z).take(60)}", color = Ztlumene, fontSize = 12.sp, maxLines = 1)
        }
        if (hlaska.value.isNotBlank()) Text(hlaska.value, color = Color(0xFFFBBF24), fontSize = 12.sp)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = seznam) {
            // Keying by message id keeps item identity stable across the three-second reloads.
            items(zpravy.value, key = { it.messageId }) { z ->
                Box(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { nabidkaId.value = z.messageId })) {
                    ZpravaBublina(
                        z, jmena.value[z.senderUserId] ?: z.senderUserId, api, nabidkaId, scope, aktivniId.value,
                        conversationId, spravceKlicu, identita, odpovedNa, piny, aktivniId, temata, ckVerze, ck,
                        jmena, klicProtejsku, zpravy, hlaska, prohlizec,
                    )
                }
            }
        }
        // The reply target is shown until sent or cancelled, and switching topics also clears it.
        odpovedNa.value?.let { z ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("↪ ${text(z).take(60)}", color = Ztlumene, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                TextButton(onClick = { odpovedNa.value = null }) { Text("Zrušit odpověď") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vyberSouboru.launch("*/*") }) { Text("Příloha") }
            OutlinedTextField(koncept, { koncept = it }, Modifier.weight(1f), placeholder = { Text("Zpráva") })
            // Blank drafts are ignored and the text is trimmed before it is sent.
            Button(onClick = { if (koncept.isNotBlank()) odesli(koncept.trim()) }) { Text("Odeslat") }
        }
    }
    // The viewer is drawn after the column, so it covers the thread; closing it clears the state.
    prohlizec.value?.let { (url, nazev, typ) -> PrilohaProhlizec(url, nazev, typ, "") { prohlizec.value = null } }
}
