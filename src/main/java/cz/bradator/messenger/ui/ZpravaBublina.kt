/*
 * Renders one chat message as a bubble: a header with the sender and time, an optional preview of
 * the quoted message, then the decrypted body. The body is shown either as plain text or, for
 * attachment types, as a card built from JSON inside the decrypted body. Two shared states link
 * bubbles to the rest of the screen. nabidkaId holds the id of the message whose action menu is
 * open, and prohlizec is set to a (URL, name, kind) triple to open the viewer. Decryption goes
 * through rozsifruj, using the key state passed in.
 */
package cz.bradator.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.SpravceKlicu

import org.json.JSONObject

/**
 * Most of the MutableState parameters are only passed on to rozsifruj or ZpravaMenu. The bubble's
 * own code writes just nabidkaId and prohlizec.
 */
@Composable
internal fun ZpravaBublina(
    zprava: HivoxApi.Zprava,
    odesilatel: String,
    api: HivoxApi,
    nabidkaId: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    konverzaceId: String,
    rodicId: String,
    spravceKlicu: SpravceKlicu,
    identita: MessengerIdentity,
    odpovedNa: androidx.compose.runtime.MutableState<HivoxApi.Zprava?>,
    piny: androidx.compose.runtime.MutableState<List<String>>,
    aktivniId: androidx.compose.runtime.MutableState<String>,
    temata: androidx.compose.runtime.MutableState<List<ConversationRow>>,
    ckVerze: androidx.compose.runtime.MutableState<Int>,
    ck: androidx.compose.runtime.MutableState<String>,
    jmena: androidx.compose.runtime.MutableState<Map<String, String>>,
    klicProtejsku: androidx.compose.runtime.MutableState<String>,
    zpravy: androidx.compose.runtime.MutableState<List<HivoxApi.Zprava>>,
    hlaska: androidx.compose.runtime.MutableState<String>,
    prohlizec: androidx.compose.runtime.MutableState<Triple<String, String, String>?>,
) {
    // The menu is open only while nabidkaId equals this message's id, so a shared nabidkaId keeps
    // at most one bubble's menu open. Dismissing it resets the id to "". ZpravaMenu is called on
    // every recomposition, and its result becomes the menu content.
    Column(
        modifier = Modifier.padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // nabídka akcí se zprávou
        DropdownMenu(
            expanded = nabidkaId.value == zprava.messageId,
            onDismissRequest = { nabidkaId.value = "" },
            content = ZpravaMenu(
                zprava, scope, api, konverzaceId, rodicId, spravceKlicu, identita, nabidkaId,
                odpovedNa, piny, aktivniId, temata, ckVerze, ck, jmena, klicProtejsku, zpravy, hlaska
            ),
        )
        // The header uses the sender name the caller resolved, plus the formatted creation time.
        Text(
            "$odesilatel · ${formatTimestamp(zprava.createdAt)}",
            color = Ztlumene, fontSize = 10.sp,
        )
        // odkaz na předchozí zprávu (odpověď)
        if (zprava.replyToMessageId.isNotBlank()) {
            // The quoted message is searched for only among the messages already loaded in zpravy.
            // If it is not found, the preview falls back to the fixed placeholder text.
            val puvodni = zpravy.value.find { it.messageId == zprava.replyToMessageId }
            val nahled = puvodni?.let { rozsifruj(spravceKlicu, aktivniId, ckVerze, ck, klicProtejsku, identita, it) } ?: "původní zpráva"
            // Long previews are cut to their first 70 characters, so a 100-character reply shows
            // 70 of them.
            Text("↪ ${nahled.take(70)}", color = Ztlumene, fontSize = 11.sp, maxLines = 2)
        }
        Spacer(Modifier.height(4.dp))
        // The same decrypted string is used both as the text body and as the attachment JSON.
        val obsah = rozsifruj(spravceKlicu, aktivniId, ckVerze, ck, klicProtejsku, identita, zprava)
        // Only types in PRILOHY are parsed. Any parse failure gives null, so that message is shown
        // as plain text.
        val prilohaInfo = if (zprava.messageType in PRILOHY) try {
            JSONObject(obsah)
        } catch (e: Throwable) {
            null
        } else null
        // Without an "odkaz" key there is nothing to open, and the raw decrypted string is shown
        // instead.
        if (prilohaInfo != null && prilohaInfo.has("odkaz")) {
            val nazevSouboru = prilohaInfo.optString("nazev", "soubor")
            // This is integer division: 1536 bytes gives 1 kB, anything under 1024 bytes gives 0,
            // and a missing size also gives 0.
            val velikostKb = prilohaInfo.optLong("velikost", 0) / 1024
            val druhPrilohy = when (zprava.messageType) {
                "image" -> "Obrázek"; "table" -> "Tabulka"; "voice" -> "Hlasová zpráva"
                "video" -> "Video"; "audio" -> "Zvuk"; else -> "Soubor"
            }
            // odkaz is appended to the server address as a path starting with one slash, so it
            // cannot change the host.
            val cil = api.adresa().trimEnd('/') + "/" + prilohaInfo.optString("odkaz").trimStart('/')
            val mime = prilohaInfo.optString("mime")
            // Media types pass through unchanged, for example "voice" stays "voice". Anything
            // else, such as "table", opens as "dokument".
            val typProhlizece = if (zprava.messageType in setOf("image", "video", "voice", "audio")) zprava.messageType else "dokument"
            // Images and videos get inline previews. A tap opens the viewer and a long press opens
            // this message's menu. All other types get a single text line.
            when (zprava.messageType) {
                "image" -> {
                    // náhled obrázku přímo v bublině
                    NahledObrazku(
                        adresa = cil,
                        onKlik = { prohlizec.value = Triple(cil, nazevSouboru, "image") },
                        onDlouho = { nabidkaId.value = zprava.messageId },
                    )
                    // The image caption shows only the file name, while the video caption below
                    // adds the size.
                    Text(nazevSouboru, color = Ztlumene, fontSize = 11.sp, maxLines = 1)
                }
                "video" -> {
                    // náhled videa přímo v bublině
                    NahledVidea(
                        adresa = cil,
                        onKlik = { prohlizec.value = Triple(cil, nazevSouboru, "video") },
                        onDlouho = { nabidkaId.value = zprava.messageId },
                    )
                    Text("$nazevSouboru · $velikostKb kB", color = Ztlumene, fontSize = 11.sp, maxLines = 1)
                }
                else -> Text(
                    "$druhPrilohy: $nazevSouboru ($velikostKb kB)",
                    color = Color.White, fontSize = 15.sp,
                )
            }
            // otevře přílohu v prohlížeči
            TextButton(
                onClick = { prohlizec.value = Triple(cil, nazevSouboru, typProhlizece) },
                content = {
                    Text(if (zprava.messageType in setOf("video", "voice", "audio")) "Přehrát" else "Zobrazit")
                },
            )
            // This hint appears only for video, the one type whose preview plays inside the
            // bubble.
            if (zprava.messageType == "video") {
                Text(
                    "(video se přehraje tady, ne v prohlížeči)",
                    color = Ztlumene, fontSize = 10.sp,
                )
            }
        } else {
            // This branch covers non-attachment types and attachments whose JSON could not be
            // read.
            Text(obsah, color = Color.White, fontSize = 15.sp)
        }
    }
}
