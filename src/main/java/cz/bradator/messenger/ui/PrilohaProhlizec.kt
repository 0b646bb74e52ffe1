/*
 * Shows a chat attachment full-screen in a dialog and picks a viewer for it. The choice goes by
 * `typ` first, then by a PDF name or mime type, and otherwise falls back to a generic document.
 * Images are fetched into a bitmap and can be zoomed and panned, while video, voice and audio play
 * in a platform `VideoView`. PDFs and other documents are first downloaded by `stahni` into a
 * per-address cache folder: PDFs are rendered page by page in place, and other files are handed to
 * an external app. Every loader uses `produceState` keyed on `url`, so a new address restarts
 * loading from the null (loading) state.
 */
package cz.bradator.messenger.ui

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

// Náhled přílohy uvnitř aplikace (celá obrazovka). Obrázek se zoomem a posunem prstem,
// video přehrávačem, PDF vykreslené stránku po stránce (PdfRenderer),
// ostatní dokumenty se stáhnou a otevřou v aplikaci pro daný typ (FileProvider).

val Zvyraznene = androidx.compose.ui.graphics.Color(0xFF4FD1C5)

@Composable
fun PrilohaProhlizec(url: String, nazev: String, typ: String, mime: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Turning off `usePlatformDefaultWidth` lets the dark box fill the whole screen instead of the
    // narrower platform dialog width.
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xEE05090F))) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(nazev, modifier = Modifier.weight(1f).padding(start = 8.dp),
                        color = androidx.compose.ui.graphics.Color.White, maxLines = 1)
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Zavřít", tint = androidx.compose.ui.graphics.Color.White) }
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The PDF test is only reached when `typ` is not image, video, voice or audio,
                    // so branch order decides the viewer; a `.pdf` file with `typ` "image" still
                    // goes to `Obrazek`.
                    val jePdf = nazev.lowercase().endsWith(".pdf") || mime == "application/pdf"
                    when {
                        typ == "image" -> Obrazek(url)
                        // Voice and audio attachments also go through the video player, which
                        // plays audio-only streams as well.
                        typ == "video" || typ == "voice" || typ == "audio" -> Video(url)
                        jePdf -> Pdf(ctx, url, nazev)
                        else -> Dokument(ctx, url, nazev, mime)
                    }
                }
            }
        }
    }
}

/** Obrázek stažený z adresy; null, dokud se nenačte nebo když načíst nejde. */
@Composable
internal fun nactiObrazek(url: String): android.graphics.Bitmap? {
    // The value starts as null and the decode runs on the IO dispatcher. Any thrown error gives
    // null, and `decodeStream` returning null for undecodable data does too, so null means both
    // "still loading" and "failed".
    val obrazek by androidx.compose.runtime.produceState<android.graphics.Bitmap?>(null, url) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { java.net.URL(url).openStream().use { android.graphics.BitmapFactory.decodeStream(it) } }.getOrNull()
        }
    }
    return obrazek
}

@Composable
private fun Obrazek(url: String) {
    val obrazek = nactiObrazek(url)
    // The zoom factor and offsets live only in remembered state, so they survive recomposition but
    // start at 1 and 0 whenever this composable enters composition.
    var meritko by remember { mutableStateOf(1f) }
    var ox by remember { mutableStateOf(0f) }
    var oy by remember { mutableStateOf(0f) }
    if (obrazek == null) { CircularProgressIndicator(color = Zvyraznene) } else {
        Image(bitmap = obrazek.asImageBitmap(), contentDescription = null,
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        meritko = (meritko * zoom).coerceIn(1f, 6f)
                        ox += pan.x
                        oy += pan.y
                    }
                }
                .graphicsLayer(scaleX = meritko, scaleY = meritko, translationX = ox, translationY = oy))
    }
}

@Composable
private fun Video(url: String) {
    // The factory runs once per view. Playback starts on its own as soon as the player reports it
    // is prepared, with looping off, and the attached `MediaController` supplies the on-screen
    // controls. `onRelease` stops playback when the view leaves composition.
    AndroidView(factory = { c ->
        VideoView(c).apply {
            setVideoPath(url)
            val mc = MediaController(c).also { it.setAnchorView(this) }
            setMediaController(mc)
            setOnPreparedListener { it.isLooping = false; start() }
        }
    }, modifier = Modifier.fillMaxSize(), onRelease = { it.stopPlayback() })
}

// stáhne se do keše (každá adresa do vlastní složky, přílohy se mohou jmenovat stejně) a vrátí
// soubor k otevření externí aplikací nebo k prohlížeči PDF; do keše se dostane jen celý
private fun stahni(ctx: android.content.Context, url: String, nazev: String): File {
    // `nameUUIDFromBytes` is deterministic, so the same address always maps to the same folder,
    // and a repeat open finds the earlier download there.
    val dir = File(ctx.cacheDir, "hivox/" + java.util.UUID.nameUUIDFromBytes(url.toByteArray())).apply { mkdirs() }
    // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
    // underscore. For example, "zpráva 1.pdf" turns into "zpr_va_1.pdf".
    val soubor = File(dir, nazev.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    // An existing non-empty file is reused without touching the network; a missing or zero-length
    // one is downloaded again.
    if (!soubor.exists() || soubor.length() == 0L) {
        val dil = File(dir, soubor.name + ".part")
        // The stream is first written to a `.part` file and only renamed afterwards, so a download
        // interrupted by an exception never sits under the final name. The exception propagates to
        // the caller.
        java.net.URL(url).openStream().use { ins -> dil.outputStream().use { ins.copyTo(it) } }
        dil.renameTo(soubor)
    }
    return soubor
}

// PDF přímo v aplikaci: vykreslí každou stránku na bílou bitmapu a ukáže je pod sebou k posouvání.
// Když se PDF stáhnout nebo otevřít nepodaří, je seznam prázdný a ukáže se hláška.
@Composable
private fun Pdf(ctx: android.content.Context, url: String, nazev: String) {
    // The states are null while working, an empty list on any failure, and otherwise one bitmap
    // per page, all held in memory together.
    val stranky by androidx.compose.runtime.produceState<List<android.graphics.Bitmap>?>(null, url) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { runCatching {
            val soubor = stahni(ctx, url, nazev)
            val seznam = ArrayList<android.graphics.Bitmap>()
            android.os.ParcelFileDescriptor.open(soubor, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                android.graphics.pdf.PdfRenderer(fd).use { renderer ->
                    for (i in 0 until renderer.pageCount) {
                        // `use` closes each page before the next one opens, because `PdfRenderer`
                        // allows only one open page at a time.
                        renderer.openPage(i).use { strana ->
                            val sirka = 1080
                            // The width is fixed at 1080 px and the height keeps the page's aspect
                            // ratio. For an A4 page of 595×842 points this gives 1080·842/595 ≈
                            // 1528.3, truncated to 1528.
                            val vyska = (sirka.toFloat() * strana.height / strana.width).toInt()
                            val bmp = android.graphics.Bitmap.createBitmap(sirka, vyska, android.graphics.Bitmap.Config.ARGB_8888)
                            // A new bitmap is transparent, and rendering draws only the page
                            // content, so without a white fill the text would sit on the dark
                            // backdrop.
                            bmp.eraseColor(android.graphics.Color.WHITE)
                            strana.render(bmp, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            seznam.add(bmp)
                        }
                    }
                }
            }
            seznam
        }.getOrElse { emptyList() } }
    }
    val seznam = stranky
    // Null is checked before empty so that the spinner shows while loading and the error text
    // shows only after a failed attempt.
    if (seznam == null) { CircularProgressIndicator(color = Zvyraznene); return }
    if (seznam.isEmpty()) { Text("PDF se nepodařilo otevřít.", color = androidx.compose.ui.graphics.Color.White); return }
    LazyColumn(Modifier.fillMaxSize()) {
        items(seznam) { bmp ->
            Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                contentScale = ContentScale.FillWidth)
        }
    }
}

// Ostatní soubory: stáhne soubor a předá ho externí aplikaci pro daný typ.
@Composable
private fun Dokument(ctx: android.content.Context, url: String, nazev: String, mime: String) {
    var stav by remember { mutableStateOf("Stahuji…") }
    val hotovo by androidx.compose.runtime.produceState<java.io.File?>(null, url) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { runCatching { stahni(ctx, url, nazev) }.getOrNull() }
        // `value` is assigned before this line, so the status text reflects the finished download
        // result.
        stav = if (value == null) "Stažení se nepovedlo." else "Staženo — otevřít v aplikaci pro tento typ."
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stav, color = androidx.compose.ui.graphics.Color.White)
        hotovo?.let { soubor ->
            TextButton(onClick = {
                val uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", soubor)
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime.ifBlank { "*/*" })
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                runCatching { ctx.startActivity(android.content.Intent.createChooser(intent, nazev)) }
            }) { Text("Otevřít $nazev", color = Zvyraznene) }
        }
    }
}
