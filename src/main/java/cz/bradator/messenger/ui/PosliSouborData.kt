/*
 * Reads all bytes at uri on the IO dispatcher, giving null when the resolver yields no stream.
 */
package cz.bradator.messenger.ui

import android.content.ContentResolver
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun posliSouborData(cr: ContentResolver, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    cr.openInputStream(uri)?.use { it.readBytes() }
}
