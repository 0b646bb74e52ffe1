/*
 * Loads the conversation list from the given MessengerApi and shows a progress spinner, a message,
 * or a clickable list of conversations. A LaunchedEffect fills three pieces of remembered state
 * (loading flag, error text, row list), and the Column below redraws from them. Tapping an item
 * passes its row to onOpenConversation.
 */
package cz.bradator.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.MessengerApi

@Composable
fun ConversationsScreen(
    api: MessengerApi,
    onOpenConversation: (ConversationRow) -> Unit,
) {
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateListOf<ConversationRow>() }

    // Keyed on api, so the load runs on first composition and again whenever a different api
    // instance is passed. State is reset first so old rows or errors never show during the new
    // load.
    LaunchedEffect(api) {
        loading = true
        loadError = null
        rows.clear()
        // Any exception from the fetch is caught and becomes the error text instead of escaping
        // the effect.
        runCatching { api.fetchConversations() }
            .onSuccess { list ->
                rows.addAll(list)
                // An empty result is shown as a message, so the list branch only ever renders a
                // non-empty list.
                if (list.isEmpty()) {
                    loadError = "Žádné konverzace — registrujte zařízení na Core API."
                }
            }
            .onFailure {
                // Uses fixed text when the exception carries no message.
                loadError = it.message ?: "Chyba načtení"
            }
        // Cleared after both success and failure, so the spinner always gives way to a message or
        // the list.
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Konverzace", style = MaterialTheme.typography.headlineMedium)
        // Branch order matters: loading hides any error, and loadError hides the rows.
        when {
            loading -> CircularProgressIndicator()
            loadError != null -> Text(text = loadError!!, style = MaterialTheme.typography.bodyMedium)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by id, so ids must be unique in the list, because Compose's
                // LazyColumn rejects duplicate keys.
                items(
                    rows,
                    key = { it.id },
                ) { row ->
                    ConversationItem(
                        row = row,
                        onClick = { onOpenConversation(row) },
                    )
                }
            }
        }
    }
}
