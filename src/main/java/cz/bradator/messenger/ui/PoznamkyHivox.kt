/*
 * Shows a notes screen that lists notes from the server, filters them by folder, opens one for
 * reading through Markdown or for editing, and saves, creates, duplicates or deletes notes through
 * HivoxApi. All screen state lives in remembered Compose state inside PoznamkyHivox. nacti reloads
 * the notes and folders, and it runs again after each change of the folder filter and after each
 * write. Dictation starts through Diktafon, whose state flow feeds a live bubble. On stop,
 * ukonciDiktatH closes the server session, the polished text is appended to the note, and the raw
 * transcript is kept for a separate dialog. The fields nazev and text hold the working copy, and
 * spinavo marks it as unsaved.
 */
package cz.bradator.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cz.bradator.messenger.data.HivoxApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * optString gives an empty string for a missing id or text, and a title that is missing or only
 * whitespace gets the placeholder instead.
 */
private fun JSONObject.naPoznamkuH(): PoznamkaH =
    PoznamkaH(optString("id"), optString("nazev").ifBlank { "Bez názvu" }, optString("text"))

/**
 * Returns null both when the response is not ok and when the body does not parse as a JSON object,
 * so callers cannot tell a failed request from a malformed reply.
 */
private fun HivoxApi.jsonGet(cesta: String): JSONObject? {
    val o = get(cesta); if (!o.ok) return null
    return runCatching { JSONObject(o.telo) }.getOrNull()
}
/**
 * Same contract as jsonGet, but for a POST. A JSON array or plain text body also yields null,
 * because the JSONObject constructor throws and runCatching turns that into null.
 */
private fun HivoxApi.jsonPost(cesta: String, telo: JSONObject): JSONObject? {
    val o = post(cesta, telo); if (!o.ok) return null
    return runCatching { JSONObject(o.telo) }.getOrNull()
}

// Ukončí diktát na serveru; vrací (učesaný text, syrový přepis), při chybě dvojici prázdných textů.
private suspend fun ukonciDiktatH(api: HivoxApi, sezeni: String): Pair<String, String> = withContext(Dispatchers.IO) {
    // Asks the server to tidy the text with uprav = true. A failed call or an unparsable reply
    // exits early with two empty strings.
    val j = api.jsonPost("/prepis-proud/ukonci", JSONObject().put("sezeni", sezeni).put("uprav", true))
        ?: return@withContext "" to ""
    val syrovy = j.optString("syrovy")
    // When no polished text comes back, the raw transcript stands in for it, so the first value is
    // blank only when both are blank. For example, {"text":"","syrovy":"ahoj"} gives ("ahoj",
    // "ahoj").
    j.optString("text").ifBlank { syrovy } to syrovy
}

/**
 * Takes the API client and a callback for leaving the screen. The back arrow first leaves edit
 * mode, then closes the open note, and only after that calls zpet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoznamkyHivox(api: HivoxApi, zpet: () -> Unit) {
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    var seznam by remember { mutableStateOf<List<PoznamkaH>>(emptyList()) }
    var slozky by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // An empty string means no folder filter. Any other value is a folder id sent as the slozka
    // query parameter.
    var filtrSlozka by remember { mutableStateOf("") }
    // The open note. null switches the body to the list view, and its nazev feeds the top bar
    // title.
    var vybrana by remember { mutableStateOf<PoznamkaH?>(null) }
    var nazev by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Set by typing, by appending dictation and by inserting the raw transcript. It is cleared on
    // opening or creating a note and after a successful save, and it gates the save button.
    var spinavo by remember { mutableStateOf(false) }
    var editace by remember { mutableStateOf(false) } // false = pěkně renderovaně, true = psaní
    // Message line under the top bar; a blank value hides it.
    var hlaska by remember { mutableStateOf("") }
    // A non-blank label means an operation is running. It shows the spinner and disables both the
    // save button and the button for a new note.
    var pracuje by remember { mutableStateOf("") }
    // The note whose action dialog is shown; null means no dialog.
    var akcniNabidka by remember { mutableStateOf<PoznamkaH?>(null) }

    var diktuje by remember { mutableStateOf(false) }
    // This and rozpracovane hold the finished and pending parts of the live transcript. Both are
    // copied from Diktafon.stav and joined in the bubble.
    var hotoveZive by remember { mutableStateOf("") }
    var rozpracovane by remember { mutableStateOf("") }
    var diktSyrovy by remember { mutableStateOf("") }          // to, co opravdu zaznělo, než se text učesal
    var diktatZvetsit by remember { mutableStateOf(false) }    // dialog se syrovým přepisem
    // Session id returned by Diktafon.spust and later passed to ukonciDiktatH. It is not cleared
    // after stopping.
    var sezeniDiktatu by remember { mutableStateOf("") }
    // Collected as Compose state, so each new value re-runs the LaunchedEffect below with it as
    // the key.
    val stavDiktatu by Diktafon.stav.collectAsState()

    // Živý stav diktafonu se promítá do bubliny nad poznámkou.
    LaunchedEffect(stavDiktatu) {
        hotoveZive = stavDiktatu.hotove
        rozpracovane = stavDiktatu.rozpracovane
        // diktuje is overwritten here on every state change, in addition to the stop handler
        // setting it to false.
        diktuje = stavDiktatu.bezi
    }

    // Only a denial is handled. After a grant, dictation does not start until the user presses the
    // dictation button again.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { povoleno ->
        if (!povoleno) hlaska = "Bez mikrofonu diktovat nejde."
    }

    // Runs both requests on the IO dispatcher and writes state from there. If the note list fails,
    // it sets the error and returns without touching the folders. If only the folder request
    // fails, slozky becomes empty and the folder row disappears.
    suspend fun nacti() {
        withContext(Dispatchers.IO) {
            // For example, filter "abc" gives /poznamky/seznam?slozka=abc, and a blank filter asks
            // for all notes.
            val cesta = "/poznamky/seznam" + if (filtrSlozka.isBlank()) "" else "?slozka=$filtrSlozka"
            val j = api.jsonGet(cesta)
            if (j == null) { hlaska = "Poznámky se nenačetly. Server je neposlal."; return@withContext }
            val pole = j.optJSONArray("poznamky")
            // A missing poznamky array counts as zero items, and entries that are not objects are
            // dropped by mapNotNull.
            seznam = (0 until (pole?.length() ?: 0)).mapNotNull { i ->
                pole?.optJSONObject(i)?.naPoznamkuH()
            }
            val sp = api.jsonGet("/poznamky/slozky")?.optJSONArray("slozky")
            slozky = (0 until (sp?.length() ?: 0)).mapNotNull { i ->
                sp?.optJSONObject(i)?.let { it.optString("id") to it.optString("nazev") }
            }
            // Clears any earlier message, but only after the list loaded.
            hlaska = ""
        }
    }

    // Does nothing when no note is open. It sends the title and text from the edit fields, not
    // from vybrana, which takes them once the server confirms the save. A failed save keeps the
    // note dirty and shows a message after the reload, which would clear it.
    suspend fun uloz() {
        val p = vybrana ?: return
        pracuje = "Ukládám…"
        val ulozeno = withContext(Dispatchers.IO) {
            api.jsonPost("/poznamky/uprav/${p.id}",
                JSONObject().put("nazev", nazev).put("text", text))
        }
        pracuje = ""; nacti()
        // The id check keeps a note the user opened while the save was running from being replaced
        // by the saved copy.
        if (ulozeno == null) hlaska = "Poznámku se nepodařilo uložit." else { spinavo = false; if (vybrana?.id == p.id) vybrana = p.copy(nazev = nazev, text = text) }
    }

    // Runs on first composition and again whenever the filter changes. A change of key cancels the
    // previous effect.
    LaunchedEffect(filtrSlozka) { nacti() }

    // The folder name appears only in list view, and an unknown folder id falls back to the
    // default title.
    Scaffold(topBar = { TopAppBar(title = {
        Text(vybrana?.nazev ?: if (filtrSlozka.isBlank()) "Poznámky"
        else (slozky.firstOrNull { it.first == filtrSlozka }?.second ?: "Poznámky"))
    }, navigationIcon = { IconButton(onClick = { when { editace -> editace = false; vybrana != null -> { vybrana = null; diktSyrovy = "" }; else -> zpet() } }) { Text("‹", style = MaterialTheme.typography.titleLarge) } },
        actions = {
            if (vybrana == null) {
                // Creation sends a fixed title and empty text, then opens the new note in edit
                // mode under the id from the server reply.
                TextButton(onClick = {
                    scope.launch {
                        pracuje = "Zakládám novou…"
                        val nova = withContext(Dispatchers.IO) {
                            api.jsonPost("/poznamky/uloz", JSONObject().put("nazev", "Nová poznámka").put("text", ""))
                        }
                        pracuje = ""
                        // Reloads the list even when creation failed; before the message, which
                        // the reload would clear.
                        nacti()
                        if (nova == null) { hlaska = "Novou poznámku se nepodařilo založit." } else {
                            vybrana = PoznamkaH(nova.optString("id"), "Nová poznámka", "")
                            nazev = "Nová poznámka"; text = ""; spinavo = false; editace = true
                        }
                    }
                }, enabled = pracuje.isBlank()) { Text("Nová") }
            } else {
                // Switches between the rendered view and the edit fields without saving. Unsaved
                // edits survive because they live in nazev and text.
                TextButton(onClick = { editace = !editace }) { Text(if (editace) "Hotovo" else "Upravit") }
            }
        })
    }) { vnitrek ->
        Column(Modifier.padding(vnitrek).fillMaxSize().padding(horizontal = 12.dp)) {
            if (hlaska.isNotBlank()) Text(hlaska, modifier = Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
            if (pracuje.isNotBlank()) Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Text("  $pracuje", style = MaterialTheme.typography.bodySmall) }

            if (vybrana == null) {
                // The folder row appears only when the server returned folders. The button of the
                // active filter is disabled to mark it as selected.
                if (slozky.isNotEmpty()) LazyRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        Button(onClick = { filtrSlozka = "" }, enabled = filtrSlozka.isNotBlank()) { Text("Vše") }
                    }; items(slozky, key = { it.first }) { (id, jmeno) ->
                        Button(onClick = { filtrSlozka = id }, enabled = filtrSlozka != id) { Text(jmeno) }
                    }
                }

                // Shown above the list when it is empty; the LazyColumn is still composed, just
                // with no rows.
                if (seznam.isEmpty()) Text("Zatím žádné poznámky. Založte novou nebo nadiktujte.", modifier = Modifier.padding(top = 20.dp), style = MaterialTheme.typography.bodyMedium)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(seznam, key = { it.id }) { p ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // Copies the note into the edit fields and resets the dirty flag, edit
                            // mode and any raw transcript left from earlier dictation.
                            vybrana = p; nazev = p.nazev; text = p.text; spinavo = false; editace = false; diktSyrovy = ""
                        }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(p.nazev, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Opens the action dialog for this note without opening the note
                            // itself.
                            TextButton(onClick = { akcniNabidka = p }) { Text("⋯") }
                        }
                    }
                }
            } else {
                // Bublina s textem, který diktafon právě zapisuje.
                if (diktuje) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // trim drops the joining space when either part is empty, and when both
                        // are empty the placeholder shows.
                        Text((hotoveZive + " " + rozpracovane).trim().ifBlank { "Poslouchám…" },
                            modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (editace) {
                    OutlinedTextField(value = nazev, onValueChange = { nazev = it; spinavo = true }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), singleLine = true, label = { Text("Název") })
                    // weight(1f) gives the text field the remaining height, so the button row
                    // stays below it.
                    OutlinedTextField(value = text, onValueChange = { text = it; spinavo = true }, modifier = Modifier.fillMaxWidth().weight(1f), label = { Text("Text") })
                }
                else Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    if (text.isBlank()) Text("Poznámka je prázdná. Ťukněte na „Upravit“ a pište.", style = MaterialTheme.typography.bodyMedium)
                    else Markdown(text)
                }
                // Řada tlačítek se posouvá vodorovně, aby se vešla i na úzký displej.
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp) .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only with unsaved changes and no running operation.
                    Button(onClick = { scope.launch { uloz() } }, enabled = spinavo && pracuje.isBlank()) { Text("Uložit") }
                    Button(onClick = {
                        if (diktuje) {
                            // Zastavení diktátu: server text učeše a ten se připojí k poznámce.
                            scope.launch {
                                // Recording is stopped locally before the server session is
                                // closed.
                                Diktafon.zastav(context)
                                // Set at once, so the button label flips without waiting for the
                                // next state from Diktafon.
                                diktuje = false
                                pracuje = "Dolaďuji text…"
                                // Suspends on IO until the server answers. On failure both parts
                                // are empty, and the note text stays unchanged.
                                val (hotovy, syrovy) = ukonciDiktatH(api, sezeniDiktatu)
                                pracuje = ""
                                diktSyrovy = syrovy
                                if (hotovy.isNotBlank()) {
                                    // Appends after a blank line, so "A" plus "B" gives "A\n\nB".
                                    // Nothing reaches the server until the save button is pressed.
                                    text = if (text.isBlank()) hotovy else text + "\n\n" + hotovy
                                    spinavo = true
                                }
                            }
                        } else {
                            // Checks the runtime microphone permission on each press. Without it,
                            // only the system prompt is shown.
                            val mamMikrofon = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            if (!mamMikrofon) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            else {
                                // Clears the bubble text of the previous session before the new
                                // one reports state.
                                hotoveZive = ""; rozpracovane = ""
                                scope.launch {
                                    // A null session id means the start failed; otherwise the id
                                    // is kept for the stop step.
                                    val sezeni = Diktafon.spust(context, api)
                                    if (sezeni == null) hlaska = "Diktát se nepodařilo spustit."
                                    else sezeniDiktatu = sezeni
                                }
                            }
                        }
                    }) { Text(if (diktuje) "Ukončit diktát" else "Diktovat") }
                    // Shown only after a stop that returned a raw transcript; opening another note
                    // clears it.
                    if (diktSyrovy.isNotBlank()) {
                        OutlinedButton(onClick = { diktatZvetsit = true }) { Text("Syrový přepis") }
                    }
                }
            }
        }
    }

    // Akční nabídka poznámky
    akcniNabidka?.let { p ->
        AlertDialog(onDismissRequest = { akcniNabidka = null }, title = { Text(p.nazev) }, text = { Text("Co s poznámkou?") },
            confirmButton = { TextButton(onClick = {
                akcniNabidka = null
                scope.launch {
                    // The copy is made from the note as listed, not from unsaved edits in an open
                    // note.
                    val kopie = withContext(Dispatchers.IO) {
                        api.jsonPost("/poznamky/uloz", JSONObject().put("nazev", p.nazev).put("text", p.text))
                    }
                    // Reloads even when the copy failed, before the message that it would clear.
                    nacti()
                    if (kopie == null) hlaska = "Kopii se nepodařilo vytvořit."
                }
            }) { Text("Duplikovat") } },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        akcniNabidka = null
                        scope.launch {
                            // Calls post directly because only r.ok matters here, not a JSON body.
                            val r = withContext(Dispatchers.IO) { api.post("/poznamky/smaz/" + p.id, JSONObject()) }
                            // A deleted note that is open gets closed first. The success message
                            // is set after the reload, which would otherwise clear it.
                            if (r.ok) { if (vybrana?.id == p.id) vybrana = null; nacti(); hlaska = "Poznámka smazána." }
                            else hlaska = "Smazání se nepodařilo."
                        }
                    }) { Text("Smazat") }
                    TextButton(onClick = { akcniNabidka = null }) { Text("Zavřít") }
                }
            })
    }

    // Vložit appends the unpolished transcript the same way dictation appends the polished text,
    // and it marks the note dirty.
    if (diktatZvetsit) {
        AlertDialog(
            onDismissRequest = { diktatZvetsit = false },
            confirmButton = { TextButton(onClick = {
                text = if (text.isBlank()) diktSyrovy else text + "\n\n" + diktSyrovy
                spinavo = true; diktatZvetsit = false
            }) { Text("Vložit") } },
            dismissButton = {
                TextButton(onClick = { diktatZvetsit = false }) { Text("Zavřít") }
            },
            title = { Text("Syrový přepis") }, text = { Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                Text("Přesně to, co jsem slyšel, než se text učesal.", style = MaterialTheme.typography.bodySmall)
                // The dialog body is capped at 380 dp and scrolls, so a long transcript does not
                // push the buttons off screen.
                Spacer(Modifier.height(8.dp)); Text(diktSyrovy)
            } }
        )
    }
}
