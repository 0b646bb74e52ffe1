/*
 * Uploads the attachment to the conversation id currently in aktivniId and returns the server's
 * JSON reply as is.
 */
package cz.bradator.messenger.ui

import androidx.compose.runtime.MutableState

import cz.bradator.messenger.data.HivoxApi

import org.json.JSONObject

internal suspend fun posliSouborOdpoved(api: HivoxApi, nazev: String, data: ByteArray, mime: String, aktivniId: MutableState<String>): JSONObject =
    api.nahrajPrilohu(aktivniId.value, nazev, data, mime)
