/*
 * Stand-in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks (its
 * startPage throws "document is closed!"). A Robolectric shadow, registered in
 * robolectric.properties: each page is drawn on a bitmap canvas, and writeTo writes a PDF that
 * holds each page as one image.
 */
package ru.rallanor.matrixsweep.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Draws each page on a white bitmap at twice the page size and writes it as one compressed RGB
 * image, so the PDF holds pixels where PdfDocument writes the drawn content.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    /**
     * Ignores which page it is given and whether the document is closed, where PdfDocument rejects
     * any page other than the current one.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    fun writeTo(output: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun text(value: String) = pdf.write(value.toByteArray(Charsets.ISO_8859_1))
        fun start() = offsets.add(pdf.size()).also { text("${offsets.size} 0 obj\n") }
        text("%PDF-1.4\n")
        start(); text("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
        start(); text("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>\nendobj\n")
        pages.forEachIndexed { index, bitmap ->
            val width = bitmap.width / SCALE
            val height = bitmap.height / SCALE
            val image = 5 + 3 * index
            start(); text("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Contents ${image - 1} 0 R /Resources << /XObject << /Page $image 0 R >> >> >>\nendobj\n")
            val draw = "q $width 0 0 $height 0 0 cm /Page Do Q"
            start(); text("<< /Length ${draw.length} >>\nstream\n$draw\nendstream\nendobj\n")
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { zip ->
                pixels.forEach { zip.write(it shr 16); zip.write(it shr 8); zip.write(it) }
            }
            start(); text("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>\nstream\n")
            rgb.writeTo(pdf); text("\nendstream\nendobj\n")
        }
        val xref = pdf.size()
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text("%010d 00000 n \n".format(it)) }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(output)
    }

    @Implementation
    fun close() {
        closed = true
    }

    private companion object {
        /** Pixels per PDF point, so that small print stays legible. */
        const val SCALE = 2
    }
}
