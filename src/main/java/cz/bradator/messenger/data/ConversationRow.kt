/*
 * One conversation list entry; optional fields default to empty strings.
 */
package cz.bradator.messenger.data

data class ConversationRow(
    val id: String,
    val title: String,
    val preview: String,
    val peerUserId: String = "",
    val parentId: String = "",
    val kind: String = ""
)
