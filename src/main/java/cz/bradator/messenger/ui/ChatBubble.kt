/*
 * Helpers that draw one message bubble and one conversation list entry, plus a formatter that cuts
 * an ISO timestamp down to minute precision. They only lay out values they are given and hold no
 * state of their own.
 */
package cz.bradator.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.bradator.messenger.data.ConversationRow

/** One decrypted message of [ChatThreadScreen]. */
data class ChatBubble(val text: String, val mine: Boolean, val createdAtIso: String)

/** ISO time to the minute, "2024-05-01T10:20:30Z" → "2024-05-01 10:20". */
internal fun formatTimestamp(iso: String): String = iso.take(16).replace('T', ' ')

/**
 * Draws one bubble. Own messages use the primary container colour and others use the surface
 * variant, so the sender can be told apart without any alignment.
 */
@Composable
internal fun ChatBubbleRow(text: String, mine: Boolean, stamp: String) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The text and the timestamp are stacked in one padded column, and the timestamp uses the
        // smaller label style.
        Column(Modifier.padding(10.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            Text(stamp, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun ConversationItem(row: ConversationRow, onClick: () -> Unit) {
    // The click modifier comes before the padding, so the vertical padding is also part of the
    // clickable area.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(row.title, style = MaterialTheme.typography.titleMedium)
        // A blank preview is skipped entirely, so entries without a preview do not reserve an
        // empty line below the title.
        if (row.preview.isNotBlank()) Text(row.preview, style = MaterialTheme.typography.bodySmall)
    }
}
