/*
 * Shows one end-to-end encrypted conversation: it loads the local identity, registers the device,
 * fetches the peer's public key and derives a per-conversation key with MessengerCrypto, then
 * decrypts every stored message into a list of bubbles. The reload routine does that whole
 * sequence and is called when the conversation id changes and after each successful send, so the
 * list is always rebuilt from the server rather than appended locally. Sending repeats the key
 * lookup and derivation, encrypts a small JSON payload and posts it through the API. Loading,
 * error and bubble state are shared between the loader, the list and the send button.
 */
package cz.bradator.messenger.ui

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.bradator.messenger.crypto.MessengerCrypto
import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.IdentityStore
import cz.bradator.messenger.data.MessengerApi
import cz.bradator.messenger.data.MessengerIdentity
import cz.bradator.messenger.data.SendMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ChatThreadScreen(
    api: MessengerApi,
    identityStore: IdentityStore,
    conversation: ConversationRow,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    // Snapshot list read by the LazyColumn, the at-bottom check and the autoscroll effect; reload
    // clears and refills it in message order.
    val bubbles = remember { mutableStateListOf<ChatBubble>() }
    val identity = remember { mutableStateOf<MessengerIdentity?>(null) }
    val peerKey = remember { mutableStateOf<String?>(null) }

    // Loads the own identity and the peer's public key, then decrypts the whole conversation.
    fun reload() {
        scope.launch {
            loading.value = true
            error.value = null
            try {
                val ident = withContext(Dispatchers.IO) { loadIdentity(identityStore) }
                identity.value = ident
                withContext(Dispatchers.IO) { api.registerDevice(ident.deviceId, ident.publicKeyB64) }
                // A blank peer user id falls back to the conversation title as the lookup id for
                // the peer key.
                val peerId = conversation.peerUserId.takeIf { it.isNotBlank() } ?: conversation.title
                val pk = withContext(Dispatchers.IO) { fetchPeerKey(api, peerId) }
                peerKey.value = pk
                // Returning early still runs the finally block, so loading ends and the error text
                // replaces the list.
                if (pk.isNullOrBlank()) {
                    error.value = "Peer nemá registrovaný veřejný klíč."
                    return@launch
                }
                val key = MessengerCrypto.deriveConversationKey(
                    myPrivateKeyB64 = ident.privateKeyB64,
                    theirPublicKeyB64 = pk,
                    conversationId = conversation.id
                )
                val rows = withContext(Dispatchers.IO) { loadMessages(api, conversation) }
                // Cleared only after the messages have loaded, so a failed fetch leaves the
                // previous bubbles in place.
                bubbles.clear()
                rows.forEach { msg ->
                    val text = runCatching {
                        MessengerCrypto.decrypt(key, msg.ciphertextB64, msg.nonceB64)
                            .let { JSONObject(it).optString("text", it) }
                    }.getOrDefault("[nelze dešifrovat]")
                    // A bubble counts as mine when its sender id equals the local identity's user
                    // id; that flag drives right or left alignment.
                    bubbles.add(ChatBubble(text, msg.senderUserId == ident.userId, msg.createdAt))
                }
            } catch (e: Exception) {
                error.value = e.message ?: "Chyba chatu"
            } finally {
                loading.value = false
            }
        }
    }

    // Keyed on the conversation id, so opening another conversation reruns the full load.
    LaunchedEffect(conversation.id) {
        reload()
    }

    val listState = rememberLazyListState()
    // True while the last message is visible (or nothing has been laid out yet).
    val atBottom by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // Example: with 10 bubbles, a last visible index of 9 gives true and 7 gives false.
            last == null || last.index >= bubbles.size - 1
        }
    }
    // Reruns whenever the bubble count changes. It jumps to the newest message only if the view
    // counted as at the bottom, so a user reading older messages is not pulled down.
    LaunchedEffect(conversation.id, bubbles.size) {
        if (bubbles.isEmpty()) return@LaunchedEffect
        if (atBottom) {
            listState.scrollToItem(bubbles.size - 1)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = onBack) { Text("Zpět") }
            Text(conversation.title, style = MaterialTheme.typography.titleMedium)
        }
        identity.value?.let { id ->
            Text("E2E · ${id.fingerprint}", style = MaterialTheme.typography.bodySmall)
        }
        // Loading takes precedence over errors, and errors hide the list entirely, including
        // errors set by a failed send.
        if (loading.value) {
            CircularProgressIndicator()
        } else if (error.value != null) {
            Text(error.value!!)
        } else {
            // Weight 1 lets the list take all height left over after the header and the input row.
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(bubbles) { bubble ->
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = if (bubble.mine) Alignment.End else Alignment.Start
                        ) {
                            ChatBubbleRow(
                                text = bubble.text,
                                mine = bubble.mine,
                                stamp = formatTimestamp(bubble.createdAtIso)
                            )
                        }
                    }
                }
                // The jump button is shown only when the last message is out of view and there is
                // something to scroll to.
                if (!atBottom && bubbles.isNotEmpty()) {
                    FilledTonalButton(
                        onClick = {
                            scope.launch {
                                listState.animateScrollToItem(bubbles.size - 1)
                            }
                        },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                    ) {
                        Text("Skočit dolů")
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Zpráva") }
            )
            // Blank or whitespace-only drafts are ignored, and the trimmed text is what gets
            // encrypted.
            Button(onClick = {
                val text = draft.value.trim()
                if (text.isEmpty()) return@Button
                scope.launch {
                    runCatching {
                        // Uses the identity cached by reload when present, otherwise loads it, so
                        // sending still works before the first load finishes.
                        val ident = identity.value ?: withContext(Dispatchers.IO) { loadIdentity(identityStore) }
                        val peerId = conversation.peerUserId.takeIf { it.isNotBlank() } ?: conversation.title
                        // The peer key is fetched again on every send instead of reusing peerKey.
                        val pk = withContext(Dispatchers.IO) { fetchPeerKey(api, peerId) }
                        peerKey.value = pk
                        // A missing key throws IllegalArgumentException, which runCatching turns
                        // into the shown error message.
                        require(!pk.isNullOrBlank()) { "Peer nemá registrovaný veřejný klíč." }
                        val key = MessengerCrypto.deriveConversationKey(ident.privateKeyB64, pk, conversation.id)
                        // The payload carries the text plus a millisecond timestamp; encrypt's
                        // pair gives the ciphertext first and the nonce second, matching the
                        // request fields below.
                        val payload = MessengerCrypto.encrypt(key, JSONObject().put("text", text).put("ts", System.currentTimeMillis()).toString())
                        withContext(Dispatchers.IO) {
                            api.sendMessage(
                                SendMessageRequest(
                                    conversation_id = conversation.id,
                                    sender_user_id = ident.userId,
                                    ciphertext_b64 = payload.first,
                                    nonce_b64 = payload.second,
                                    message_kind = "text"
                                )
                            )
                        }
                    }.onSuccess {
                        // The draft is cleared only on success, so a failed send keeps the typed
                        // text. The reload then refetches and decrypts the whole thread, including
                        // the message just sent.
                        draft.value = ""
                        reload()
                    }.onFailure { error.value = it.message ?: "Odeslání selhalo." }
                }
            }) { Text("Odeslat") }
        }
    }
}
