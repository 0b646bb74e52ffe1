/*
 * Holds one message as returned by the API, still encrypted, with its nonce.
 */
package cz.bradator.messenger.data

data class MessageRow(
    val senderUserId: String,
    val createdAt: String,
    val ciphertextB64: String,
    val nonceB64: String,
)
