/*
 * STAND-IN hostitele (stubs/): PdfRenderer platformy, který pod Robolectricem neběží. Stíny
 * android.graphics.pdf.PdfRenderer a jeho Page (robolectric.properties, klíč shadows) jen se
 * členy, které volá prohlížeč příloh. Počet stránek a rozměry každé stránky čte z PDF samotného
 * (strom /Pages, jeho /Kids a /MediaBox, i zděděný); render nekreslí nic.
 */
package cz.bradator.messenger.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject private lateinit var renderer: PdfRenderer

    /** Rozměry stránek v bodech (šířka, výška) v pořadí dokumentu. */
    internal var stranky: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(vstup: ParcelFileDescriptor) {
        stranky = rozmery(String(FileInputStream(vstup.fileDescriptor).readBytes(), Charsets.ISO_8859_1))
    }

    @Implementation
    fun getPageCount(): Int = stranky.size

    /**
     * Any number of pages may be open at once here, and an index out of range fails with
     * IndexOutOfBoundsException from the list, whereas the platform PdfRenderer throws
     * IllegalStateException while another page is still open and IllegalArgumentException for a
     * bad index.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter(PdfRenderer::class.java, renderer), ClassParameter(Int::class.javaPrimitiveType, index))

    /**
     * Closing releases nothing and leaves the renderer usable, whereas the platform renderer
     * throws IllegalStateException when it is used after close.
     */
    @Implementation
    fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Strana {
        /** Šířka a výška stránky v bodech; neplatný index stránky už konstruktor odmítne. */
        private var rozmer = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            rozmer = Shadow.extract<PdfRendererStandIn>(renderer).stranky[index]
        }

        @Implementation fun getWidth(): Int = rozmer.first
        @Implementation fun getHeight(): Int = rozmer.second

        /** Obsah stránky se nekreslí; bitmapa zůstane, jak ji volající připravil, jako pod stránkou bez pozadí. */
        @Implementation
        fun render(cil: Bitmap, oblast: Rect?, transformace: Matrix?, rezim: Int) {}

        @Implementation
        fun close() {}
    }

    private companion object {
        fun rozmery(pdf: String): List<Pair<Int, Int>> {
            val objekty = Regex("""(\d+)\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
                .findAll(pdf).associate { it.groupValues[1] to it.groupValues[2] }
            val koren = objekty.values.firstOrNull { Regex("""/Type\s*/Pages\b""").containsMatchIn(it) && "/Parent" !in it }
                ?: throw IOException("file not in PDF format or corrupted")
            val vysledek = ArrayList<Pair<Int, Int>>()
            fun projdi(uzel: String, zdedeny: List<Float>?) {
                val box = Regex("""/MediaBox\s*\[([^\]]*)]""").find(uzel)?.groupValues?.get(1)
                    ?.trim()?.split(Regex("""\s+"""))?.map { it.toFloat() } ?: zdedeny
                val deti = Regex("""/Kids\s*\[([^\]]*)]""").find(uzel)?.groupValues?.get(1)
                if (deti == null) {
                    val (x0, y0, x1, y1) = box ?: throw IOException("page without /MediaBox")
                    vysledek.add((x1 - x0).toInt() to (y1 - y0).toInt())
                } else Regex("""(\d+)\s+\d+\s+R""").findAll(deti).forEach { odkaz ->
                    projdi(objekty[odkaz.groupValues[1]] ?: throw IOException("missing page object"), box)
                }
            }
            projdi(koren, null)
            return vysledek
        }
    }
}
