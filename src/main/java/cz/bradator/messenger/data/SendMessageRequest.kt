package cz.bradator.messenger.data

/** Šifrovaná zpráva k odeslání přes [MessengerApi.sendMessage]. */
data class SendMessageRequest(
    val conversation_id: String,
    val sender_user_id: String,
    val ciphertext_b64: String,
    val nonce_b64: String,
    val message_kind: String,
)
