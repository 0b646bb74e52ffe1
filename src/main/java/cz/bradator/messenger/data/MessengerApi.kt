/*
 * Blocking HTTP client for the messenger endpoints under origin, built on OkHttp. The public
 * methods build a path and hand off to getJson or postJson, which throw IllegalStateException
 * carrying the status code and the first 160 body characters on any non-2xx reply.
 * fetchStatusSummary instead turns such replies into a readable string. JSON arrays are mapped
 * into ConversationRow and MessageRow lists, and entries that are not objects are skipped. Every
 * call runs synchronously on the calling thread, so Android callers must keep it off the main
 * thread.
 */
package cz.bradator.messenger.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class MessengerApi(private val origin: String) {
    /**
     * The builder passes through DuveraSentra.uprav before the timeouts are set: 8 seconds to
     * connect and 20 seconds per read.
     */
    private val client = DuveraSentra.uprav(OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    @Throws(IOException::class)
    fun fetchStatusSummary(): String {
        val request = Request.Builder()
            .url("${origin.trimEnd(*charArrayOf())}/messenger/active/status")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // An HTTP error is reported as a string rather than thrown; network failures still
            // surface as IOException.
            if (!response.isSuccessful) {
                return "API ${response.code}: ${body.take(160)}"
            }
            // A body that is not a JSON object leaves root null, so ok is false and the raw body
            // is shown instead.
            val root = runCatching { JSONObject(body) }.getOrNull()
            val ok = root?.optBoolean("", false) == true
            val feature = root?.optString("feature").orEmpty()
            // Only the fallback text is cut to 200 characters; the success text is not truncated.
            return if (ok) "Messenger OK · $feature" else "Messenger: $body".take(200)
        }
    }

    fun registerDevice(deviceId: String, publicKeyB64: String, platform: String = "bradator-android") {
        postJson(
            "/messenger/active/devices/register",
            JSONObject()
                .put("device_id", deviceId)
                .put("public_key_b64", publicKeyB64)
                .put("platform", platform),
        )
    }

    fun fetchConversations(): List<ConversationRow> {
        val root = getJson("/messenger/active/conversations")
        // A missing "conversations" array yields an empty list rather than an error.
        val arr = root.optJSONArray("conversations") ?: JSONArray()
        return buildList {
            for (index in 0 until arr.length()) {
                val item = arr.optJSONObject(index) ?: continue
                // The title falls back to peer_name and then to "Konverzace"; preview and
                // peerUserId default to "".
                add(
                    ConversationRow(
                        id = item.optString("conversation_id", item.optString("")),
                        title = item.optString("title", item.optString("peer_name", "Konverzace")),
                        preview = item.optString("last_message_preview", ""),
                        peerUserId = item.optString("peer_user_id", ""),
                    )
                )
            }
        }
    }

    /**
     * Returns the first non-blank public_key_b64 in the "keys" array, or null when the array is
     * absent or has none.
     */
    fun fetchPeerPublicKey(userId: String): String? {
        val root = getJson("/messenger/active/users/$userId/keys")
        val keys = root.optJSONArray("keys") ?: return null
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index) ?: continue
            val pk = item.optString("public_key_b64")
            if (pk.isNotBlank()) return pk
        }
        return null
    }

    fun fetchMessages(conversationId: String, limit: Int = 80): List<MessageRow> {
        // limit is sent as a query parameter and defaults to 80 messages.
        val root = getJson("/messenger/active/conversations/$conversationId/messages?limit=$limit")
        val arr = root.optJSONArray("messages") ?: JSONArray()
        return buildList {
            for (index in 0 until arr.length()) {
                val item = arr.optJSONObject(index) ?: continue
                add(
                    MessageRow(
                        senderUserId = item.optString("sender_user_id"),
                        createdAt = item.optString("created_at"),
                        ciphertextB64 = item.optString("ciphertext_b64"),
                        nonceB64 = item.optString("nonce_b64"),
                    )
                )
            }
        }
    }

    fun sendEncryptedMessage(
        conversationId: String,
        ciphertextB64: String,
        nonceB64: String,
        messageType: String = "text",
    ) {
        postJson(
            "/messenger/active/conversations/$conversationId/messages",
            JSONObject()
                .put("ciphertext_b64", ciphertextB64)
                .put("nonce_b64", nonceB64)
                .put("message_type", messageType),
        )
    }

    /**
     * Maps the request's message_kind onto the message_type field sent to the server.
     */
    fun sendMessage(request: SendMessageRequest) = sendEncryptedMessage(
        request.conversation_id, request.ciphertext_b64, request.nonce_b64, request.message_kind,
    )

    private fun getJson(path: String): JSONObject {
        val request = Request.Builder()
            .url("${origin.trimEnd(*charArrayOf())}$path")
            .get()
            .build()
        // use() closes the response even when error() or return leaves the block.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("API ${response.code}: ${body.take(160)}")
            // A success body that is not a JSON object throws JSONException here.
            return JSONObject(body)
        }
    }

    /**
     * The response body is read only on failure; a successful reply is discarded.
     */
    private fun postJson(path: String, payload: JSONObject) {
        val request = Request.Builder()
            .url("${origin.trimEnd(*charArrayOf())}$path")
            .post(payload.toString().toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                error("API ${response.code}: ${body.take(160)}")
            }
        }
    }
}
