/*
 * Runs a foreground Android service that keeps a WebSocket open to the server's events endpoint
 * and turns "message" and "call_incoming" events into notifications. spust starts it with the id
 * of the conversation the user has open, and zastav sends the stop action through the same
 * onStartCommand path. The first start connects, and every failure or close schedules a reconnect
 * 10 seconds later for as long as bezi stays true. Notifications are built on worker threads,
 * which look up conversation titles through HivoxApi and cache them in nazvy.
 */
package cz.bradator.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import cz.bradator.messenger.data.DuveraSentra
import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.Nastaveni
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Drzi spojeni na events WebSocket na pozadi — i kdyz je appka zavrena.
 */
class HivoxSluzba : Service() {

    companion object {
        const val ID_SLUZBA = 1001
        const val KANAL_SLUZBA = "hivox_sluzba"
        const val KANAL_ZPRAVY = "hivox_zpravy"
        const val AKCE_STOP = "cz.bradator.messenger.STOP"

        /**
         * The service must call startForeground soon after startForegroundService, and
         * onStartCommand does this. The default empty string means no conversation is muted.
         */
        fun spust(ctx: android.content.Context, otevrene: String = "") {
            val i = Intent(ctx, HivoxSluzba::class.java)
                .putExtra("otevrene", otevrene)
            ctx.startForegroundService(i)
        }

        fun zastav(ctx: android.content.Context) {
            ctx.startService(Intent(ctx, HivoxSluzba::class.java).setAction(AKCE_STOP))
        }
    }

    private val klient = DuveraSentra.uprav(OkHttpClient.Builder())
        .pingInterval(25, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(0, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    /**
     * bezi blocks a second connect on repeated starts and ends the reconnect loop once it is
     * false.
     */
    private var bezi = false
    /**
     * This is a concurrent map because it is read and written from the notification threads.
     */
    private val nazvy = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** Konverzace, ktera je prave otevrena v chatu (nechceme na ni oznameni). */
    @Volatile private var otevreneVlakno: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command overwrites this value, stop included. A missing extra gives "".
        otevreneVlakno = intent?.getStringExtra("otevrene") ?: ""
        // bezi is cleared before close so that the onClosed callback's znovu returns without
        // reconnecting.
        if (intent?.action == AKCE_STOP) {
            bezi = false
            ws?.close(1000, "stop")
            stopSelf()
            return START_NOT_STICKY
        }
        kanaly()
        // This runs on every start so that each startForegroundService call is followed by
        // startForeground.
        startForeground(ID_SLUZBA, notifikaceSluzby("Hivox je připojený"))
        // Only the first start connects. Later starts just update otevreneVlakno and the
        // notification.
        if (!bezi) {
            bezi = true
            pripoj()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        bezi = false
        ws?.close(1000, "konec")
        super.onDestroy()
    }

    private fun pripoj() {
        val nastaveni = Nastaveni(applicationContext)
        val token = nastaveni.token
        // With no token the service stops and resets bezi, so a later start can try again.
        if (token.isBlank()) { bezi = false; stopSelf(); return }
        val zaklad = nastaveni.adresaServeru.trimEnd('/')
            .replace("https://", "wss://").replace("http://", "ws://")
        val req = Request.Builder().url("$zaklad/messenger/active/ws?token=$token").build()
        ws = klient.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON are ignored.
                val d = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (d.optString("event")) {
                    "message" -> {
                        val cid = d.optString("conversation_id")
                        // A message for the conversation open in the chat gives no notification.
                        if (cid.isNotBlank() && cid != otevreneVlakno) {
                            oznam(cid, "Nová zpráva", d.optString("message_id"))
                        }
                    }
                    "call_incoming" -> oznam(d.optString("conversation_id"),
                        "Příchozí hovor", "hovor")
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = znovu()
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = znovu()
        })
    }

    private fun znovu() {
        if (!bezi) return
        // The reconnect waits 10 s on a new thread and checks bezi again, so a stop during the
        // wait cancels it.
        Thread { Thread.sleep(10000); if (bezi) pripoj() }.start()
    }

    /**
     * A failed lookup, or a missing or blank title, gives "Hivox". That fallback is cached too, so
     * the conversation is not looked up again.
     */
    private fun nazevVlakna(cid: String): String {
        nazvy[cid]?.let { return it }
        val n = runCatching {
            HivoxApi(Nastaveni(applicationContext)).konverzace().firstOrNull { it.id == cid }?.title
        }.getOrNull().orEmpty().ifBlank { "Hivox" }
        nazvy[cid] = n
        return n
    }

    private fun oznam(cid: String, text: String, klic: String) {
        // This runs off the callback thread because nazevVlakna may make a network request.
        Thread {
            val nazev = nazevVlakna(cid)
            val otevri = Intent(this, MainActivity::class.java)
                .putExtra("otevrit_konverzaci", cid)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The request code cid.hashCode() gives each conversation its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            val pi = PendingIntent.getActivity(this, cid.hashCode(), otevri,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(this, KANAL_ZPRAVY)
                .setContentTitle(nazev).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(pi).setAutoCancel(true).build()
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Each message_id gives a separate notification id, while a repeated cid and key
            // replaces the existing one.
            nm.notify((cid + klic).hashCode(), n)
        }.start()
    }

    /**
     * This is called on every start. Creating a channel that already exists does not duplicate it.
     */
    private fun kanaly() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            KANAL_SLUZBA, "Hivox spojení", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(
            KANAL_ZPRAVY, "Hivox zprávy", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun notifikaceSluzby(text: String): Notification =
        Notification.Builder(this, KANAL_SLUZBA)
            .setContentTitle("Hivox").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat).setOngoing(true).build()
}
