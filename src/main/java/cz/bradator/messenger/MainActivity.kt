/*
 * Hosts the messenger's only activity and its Compose screens: a login form, a watcher that logs
 * out when the session is invalidated, and a home screen with transport mode and conversations.
 * onCreate builds one Nastaveni, HivoxApi and IdentityStore and hands them to Aplikace, which
 * shows Prihlaseni until login succeeds and then Hivox. The top-level otevritKonverzaci state
 * links the activity, which fills it from intent extras, to Hivox, which opens the matching
 * conversation once it is loaded and then clears it. Network calls run on Dispatchers.IO inside
 * coroutines and write into Compose state that drives recomposition, while HivoxSluzba is started
 * on login and stopped on logout.
 */
package cz.bradator.messenger

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.IdentityStore
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.Nastaveni
import cz.bradator.messenger.ui.PoznamkyHivox
import cz.bradator.messenger.ui.VlaknoKonverzace
import cz.bradator.messenger.ui.Ztlumene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared palette: Pozadi is the root surface colour set in onCreate, Panel and Zvyrazneni paint
 * cards and headings, and Skryty marks stealth mode.
 */
internal val Pozadi = Color(0xFF0B1418)
internal val Panel = Color(0xFF13232A)
internal val Zvyrazneni = Color(0xFF35D0D8)
internal val Skryty = Color(0xFFB07CE8)

/** Konverzace, kterou má hlavní obrazovka otevřít (z oznámení služby); prázdná = žádná. */
internal val otevritKonverzaci = mutableStateOf("")

/**
 * The single entry activity; it only wires dependencies and forwards the conversation id from
 * intents, and all screen logic lives in the composables below.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nastaveni = Nastaveni(applicationContext)
        val api = HivoxApi(nastaveni)
        val identity = IdentityStore(applicationContext)
        // A missing intent or extra becomes an empty string, so a plain launch clears any pending
        // conversation rather than keeping an old one.
        otevritKonverzaci.value = intent?.getStringExtra("otevrit_konverzaci").orEmpty()
        // S uloženým přihlášením se služba spouští hned, ne až po dalším přihlášení.
        if (nastaveni.prihlasen) HivoxSluzba.spust(applicationContext)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize(), color = Pozadi, contentColor = Color.White) {
                    Aplikace(api, nastaveni, identity)
                }
            }
        }
    }

    // Unlike onCreate, a missing extra leaves the current pending id untouched, so only intents
    // that carry a conversation id change it.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("otevrit_konverzaci")?.let { otevritKonverzaci.value = it }
    }
}

/** Zaregistruje toto zařízení a jeho veřejný klíč, aby mu ostatní mohli zabalit klíče konverzací. */
internal fun pripojit(api: HivoxApi, identita: MessengerIdentity): HivoxApi.Odpoved =
    api.registrujZarizeni(identita.deviceId, identita.publicKeyB64, Build.MODEL)

/**
 * Chooses between the login form and the main screen from prihlasen, seeded from saved settings so
 * a remembered login skips the form.
 */
@Composable
internal fun Aplikace(api: HivoxApi, nastaveni: Nastaveni, identity: IdentityStore) {
    var prihlasen by remember { mutableStateOf(nastaveni.prihlasen) }
    if (!prihlasen) {
        val kontext = LocalContext.current
        // The success callback flips prihlasen, which recomposes into the main branch, and starts
        // the service with the application context so it does not hold the activity.
        Prihlaseni(api, nastaveni) {
            prihlasen = true
            HivoxSluzba.spust(kontext.applicationContext)
        }
        // The early return keeps the logout watcher and Hivox out of composition while logged out,
        // so the polling effect below exists only for a logged-in user.
        return
    }

    val kontext = LocalContext.current
    // Logout order: stop the background service, clear the stored login, then flip the state that
    // swaps the screen back to the form.
    val odhlas = {
        HivoxSluzba.zastav(kontext.applicationContext)
        nastaveni.odhlas()
        prihlasen = false
    }

    // Každé 2 s ověří, zda server sezení nezneplatnil; pokud ano, odhlásí.
    LaunchedEffect(Unit) {
        // The delay comes before each check, so the first check is two seconds after the screen
        // appears; the loop ends only when api.sezeniNeplati turns true. Because the effect is
        // keyed on Unit and leaves composition when prihlasen becomes false, a later login starts
        // a fresh watcher.
        do {
            delay(2_000)
        } while (!api.sezeniNeplati)
        // sezeniPrijato is called on the api before logging out, so the invalid-session flag is
        // handled before the screen changes.
        api.sezeniPrijato()
        odhlas()
    }

    Hivox(api, nastaveni, identity, odhlasit = odhlas)
}

/**
 * Login form; hotovo is called only after a successful login and after settings are saved.
 */
@Composable
private fun Prihlaseni(api: HivoxApi, nastaveni: Nastaveni, hotovo: () -> Unit) {
    val rozsah = rememberCoroutineScope()
    var adresa by remember { mutableStateOf(nastaveni.adresaServeru) }
    var jmeno by remember { mutableStateOf(nastaveni.uzivatelskeJmeno) }
    var heslo by remember { mutableStateOf("") }
    var hlaska by remember { mutableStateOf("") }
    var pracuje by remember { mutableStateOf(false) }
    var hesloVidet by remember { mutableStateOf(false) }
    // Remember-me defaults to on when a username was stored earlier; the password field always
    // starts empty.
    var pamatovat by remember { mutableStateOf(nastaveni.uzivatelskeJmeno.isNotBlank()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("HIVOX", color = Zvyrazneni, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text("šifrované zprávy · server vidí jen obálku", color = Ztlumene, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = adresa,
            onValueChange = { adresa = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Adresa serveru") },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = jmeno,
            onValueChange = { jmeno = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Uživatelské jméno") },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = heslo,
            onValueChange = { heslo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Heslo") },
            singleLine = true,
            visualTransformation = if (hesloVidet) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions.Default,
            trailingIcon = {
                TextButton(onClick = { hesloVidet = !hesloVidet }) {
                    // The trailing button only toggles masking of the password field and never
                    // touches the stored value.
                    Text(if (hesloVidet) "Skrýt" else "Zobrazit")
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = pamatovat, onCheckedChange = { pamatovat = it })
            Column {
                Text("Zapamatovat přihlášení", color = Color.White, fontSize = 14.sp)
                Text(
                    "uloží se adresa serveru a jméno, ne heslo",
                    color = Ztlumene,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Enabled only while idle and with a nonblank name and password; the server address may be
        // blank here.
        Button(
            onClick = {
                pracuje = true
                hlaska = "přihlašuji…"
                rozsah.launch {
                    // Login runs on the IO dispatcher and returns a Result; on failure the
                    // exception message is shown, or a fixed fallback text when it has none.
                    val prihlas = withContext(Dispatchers.IO) { api.prihlaseniPodleHesla(adresa, jmeno, heslo) }
                    if (prihlas.isFailure) {
                        pracuje = false
                        hlaska = prihlas.exceptionOrNull()?.message ?: "přihlášení selhalo"
                        return@launch
                    }

                    // Settings are written only after a successful login, and pamatovat is passed
                    // along; pracuje is reset before hotovo switches screens.
                    nastaveni.ulozPrihlaseni(adresa, jmeno, pamatovat)
                    pracuje = false
                    hotovo()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !pracuje && jmeno.isNotBlank() && heslo.isNotBlank(),
        ) {
            Text(if (pracuje) "…" else "Přihlásit")
        }

        if (hlaska.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(hlaska, color = Ztlumene, fontSize = 12.sp)
        }
    }
}

/**
 * Home screen: loads identity, registers the device, then shows transport mode, queued Bluetooth
 * count and top-level conversations, and can switch to the notes screen or a conversation thread.
 */
@Composable
private fun Hivox(
    api: HivoxApi,
    nastaveni: Nastaveni,
    identity: IdentityStore,
    odhlasit: () -> Unit,
) {
    val rozsah = rememberCoroutineScope()
    var stav by remember { mutableStateOf("…") }
    var rezim by remember { mutableStateOf("…") }
    var konverzace by remember { mutableStateOf(emptyList<ConversationRow>()) }
    // -1 means the queued count is unknown or its call failed; only values above zero are
    // displayed.
    var naCeste by remember { mutableStateOf(-1) }
    var hlaska by remember { mutableStateOf("") }
    var zarizeniId by remember { mutableStateOf("") }
    var identita by remember { mutableStateOf<MessengerIdentity?>(null) }
    var otevrena by remember { mutableStateOf<ConversationRow?>(null) }
    var protejsek by remember { mutableStateOf("") }
    var duvodPrazdna by remember { mutableStateOf("") }
    var poznamky by remember { mutableStateOf(false) }

    // Načte stav, režim, konverzace a počet zpráv čekajících na bluetooth; chyby nahradí výchozími hodnotami.
    suspend fun nacti() {
        // Each api call is wrapped on its own, so one failure replaces just that value with a
        // default (status gets an error text, mode "?", list empty, count -1) and the others still
        // load; duvodPrazdna is read directly afterwards.
        withContext(Dispatchers.IO) {
            stav = runCatching { api.stav() }.getOrElse { "chyba: ${it.message}" }
            rezim = runCatching { api.rezimPrenosu() }.getOrElse { "?" }
            konverzace = runCatching { api.konverzace() }.getOrElse { emptyList() }
            duvodPrazdna = api.duvodKonverzaci
            naCeste = runCatching { api.coJeNaCeste("ble") }.getOrElse { -1 }
            hlaska = ""
        }
    }

    LaunchedEffect(Unit) {
        // An identity is loaded or created for the stored user id, falling back to "local_user"
        // when that id is blank, and the device id shown in the header comes from it.
        val i = identity.loadOrCreate(nastaveni.uzivatelId.ifBlank { "local_user" })
        identita = i
        zarizeniId = i.deviceId
        // Device registration runs before the first load, so the server knows this device's public
        // key before conversations are fetched.
        withContext(Dispatchers.IO) { pripojit(api, i) }
        nacti()
    }

    // Konverzace z oznámení se otevře, jakmile je v načteném seznamu.
    LaunchedEffect(konverzace, otevritKonverzaci.value) {
        // Runs whenever the list or the pending id changes; a matching row is opened and the
        // pending id is cleared so closing the thread does not reopen it. If no row matches, the
        // id stays pending until a later load contains it.
        konverzace.firstOrNull { it.id == otevritKonverzaci.value }?.let { otevrena = it; otevritKonverzaci.value = "" }
    }

    // Only the exact server value "stealth" counts as stealth; placeholders such as "…" or "?"
    // render as normal mode.
    val skryty = rezim == "stealth"

    // The notes screen replaces the whole home screen until its close callback resets poznamky.
    if (poznamky) {
        PoznamkyHivox(api) { poznamky = false }
        return
    }

    // A thread opens only when both a conversation and the identity are set; if the identity is
    // not loaded yet, the list stays visible even though otevrena is set.
    otevrena?.let { k ->
        identita?.let { id ->
            VlaknoKonverzace(
                api,
                id,
                k.id,
                k.title.ifBlank { "Přímá zpráva" },
                { otevrena = null },
                skryty,
            )
            return
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "HIVOX",
                color = if (skryty) Skryty else Zvyrazneni,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { poznamky = true }) { Text("Poznámky") }
            TextButton(onClick = odhlasit) { Text("Odhlásit") }
        }
        Text(
            "${nastaveni.uzivatelskeJmeno} · ${nastaveni.adresaServeru}",
            color = Color(0xFF6F8A93),
            fontSize = 11.sp,
        )
        // Empty until the identity effect has run.
        Text("zařízení $zarizeniId", color = Color(0xFF6F8A93), fontSize = 11.sp)
        Spacer(Modifier.height(18.dp))

        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (skryty) Skryty.copy(alpha = 0.18f) else Panel,
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (skryty) "SKRYTÝ REŽIM" else "Normální režim",
                            color = if (skryty) Skryty else Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (skryty) "jen bluetooth, přímo mezi dvěma · server nic neví"
                            else "data; když nejsou, bluetooth přes okolní zařízení",
                            color = Ztlumene,
                            fontSize = 12.sp,
                        )
                    }
                    // The switch reflects rezim from the server rather than a local flag, so after
                    // toggling it flips only once nacti has reloaded the mode following
                    // nastavRezim.
                    Switch(
                        checked = skryty,
                        onCheckedChange = { chce ->
                            val novy = if (chce) "stealth" else "auto"
                            rozsah.launch {
                                withContext(Dispatchers.IO) { api.nastavRezim(novy) }
                                nacti()
                            }
                        },
                    )
                }
                if (naCeste > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "čeká na bluetooth: $naCeste zpráv",
                        color = Skryty,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(stav, color = Ztlumene, fontSize = 12.sp)
        if (hlaska.isNotBlank()) Text(hlaska, color = Zvyrazneni, fontSize = 12.sp)

        Spacer(Modifier.height(14.dp))
        // The count includes child conversations, while the loop below lists only parentless ones;
        // for example, five rows of which two have a parent show "Konverzace (5)" with three
        // cards.
        Text("Konverzace (${konverzace.size})", color = Zvyrazneni, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (konverzace.isEmpty()) {
            // A nonblank duvodPrazdna means the api reported why the list is empty, which is shown
            // instead of the plain "no conversations" hint.
            if (duvodPrazdna.isNotBlank()) {
                Text("Seznam se nenačetl: $duvodPrazdna", color = Color(0xFFFBBF24), fontSize = 12.sp)
                Text(
                    "Číslo vedle „Hivox OK\" je počet v celém systému, ne váš — proto se ty dva údaje liší.",
                    color = Color(0xFF6F8A93),
                    fontSize = 11.sp,
                )
            } else {
                Text("žádná konverzace — píše se z druhé strany, tady se zobrazí", color = Color(0xFF6F8A93), fontSize = 12.sp)
            }
        }
        // Jen konverzace bez rodiče.
        for (k in konverzace.filter { it.parentId.isBlank() }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { otevrena = k },
                shape = MaterialTheme.shapes.medium,
                color = Panel,
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(k.title.ifBlank { "Přímá zpráva" }, color = Color.White, fontSize = 16.sp)
                        // The preview is cut to its first 19 characters; shorter previews are
                        // shown whole.
                        Text(k.preview.take(19), color = Color(0xFF6F8A93), fontSize = 11.sp)
                    }
                    Text("›", color = Zvyrazneni, fontSize = 22.sp)
                }
            }
        }

        Spacer(Modifier.weight(1f))
        // Each press launches a separate reload in the screen's scope, so rapid presses can run
        // several loads that each overwrite the same state.
        Button(onClick = { rozsah.launch { nacti() } }, modifier = Modifier.fillMaxWidth()) {
            Text("Obnovit")
        }
    }
}
