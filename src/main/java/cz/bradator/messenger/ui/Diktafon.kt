/*
 * Runs a single dictation at a time. A server session is opened first, then a background thread
 * reads 16 kHz mono PCM in chunks and posts each chunk as Base64 to the same session. Each server
 * reply replaces the shared state flow with its finished and in-progress text. Stopping clears the
 * recorder reference, which the thread checks on every pass. The session id is returned to the
 * caller, which must close it itself.
 */
package cz.bradator.messenger.ui

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import cz.bradator.messenger.data.HivoxApi
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Diktafon: nahrává mikrofon (PCM 16 kHz, mono, 16 bit) a po kouscích ho posílá do přepisového
 * sezení na serveru; [stav] nese průběžný přepis, který server vrací.
 */
object Diktafon {
    /**
     * The text split the server returns: hotove holds the settled text and rozpracovane holds the
     * still changing tail.
     */
    data class Stav(val hotove: String = "", val rozpracovane: String = "", val bezi: Boolean = false)

    /**
     * At 16 bits per sample this is 32,000 bytes of audio per second.
     */
    private const val VZORKOVANI = 16_000
    private val _stav = MutableStateFlow(Stav())
    val stav: StateFlow<Stav> = _stav

    /** Právě běžící nahrávání; [zastav] ho vynuluje a vlákno nahrávání pak skončí. */
    @Volatile private var nahravac: AudioRecord? = null
    /**
     * Kept so that stopping can wait for the last chunk to be posted.
     */
    private var vlakno: Thread? = null

    /** Otevře sezení a spustí nahrávání; vrátí id sezení, nebo null, když začít nejde. */
    suspend fun spust(context: Context, api: HivoxApi): String? = withContext(Dispatchers.IO) {
        val o = api.post("/prepis-proud/start", JSONObject())
        // A body that is not JSON, or one without the field, gives an empty id, and the check
        // below turns that into null.
        val sezeni = runCatching { JSONObject(o.telo).optString("sezeni") }.getOrNull().orEmpty()
        if (!o.ok || sezeni.isBlank()) return@withContext null
        // The buffer is at least 16,000 bytes, which is half a second of audio. That is also the
        // size of each chunk posted.
        val velikost = maxOf(VZORKOVANI, AudioRecord.getMinBufferSize(
            VZORKOVANI, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, VZORKOVANI, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, velikost)
        }.getOrNull()
        // A recorder that failed to initialise is still released before giving up, so the
        // microphone is not held.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) { rec?.release(); return@withContext null }
        rec.startRecording()
        nahravac = rec
        _stav.value = Stav(bezi = true)
        vlakno = thread(name = "diktafon") {
            val kus = ByteArray(velikost)
            // The check is by identity, so a thread from an earlier recording ends even after a
            // newer recorder has been stored.
            while (nahravac === rec) {
                val n = rec.read(kus, 0, kus.size)
                if (n <= 0) break
                val zvuk = Base64.encodeToString(kus, 0, n, Base64.NO_WRAP)
                val r = api.post("/prepis-proud/zvuk", JSONObject().put("sezeni", sezeni).put("pcm_b64", zvuk))
                // A reply that is not JSON skips only that chunk's update, and recording carries
                // on.
                val j = runCatching { JSONObject(r.telo) }.getOrNull() ?: continue
                // Checked again because zastav may have run during the request. Without the check,
                // a late reply would set bezi back to true.
                if (nahravac === rec) _stav.value = Stav(j.optString("hotove"), j.optString("rozpracovane"), true)
            }
            rec.stop(); rec.release()
            // The loop ended on its own because read returned nothing. Stopping here resets the
            // state, and the self-join check keeps this thread from waiting on itself.
            if (nahravac === rec) zastav(context)
        }
        sezeni
    }

    /** Zastaví nahrávání a počká na odeslání posledního kousku; sezení uzavírá volající. */
    fun zastav(context: Context) {
        // Clearing the reference is the signal that ends the recording loop.
        nahravac = null
        _stav.value = _stav.value.copy(bezi = false)
        // Waits at most three seconds, and never when called from the recording thread itself.
        vlakno?.takeIf { it != Thread.currentThread() }?.join(3_000)
    }
}
