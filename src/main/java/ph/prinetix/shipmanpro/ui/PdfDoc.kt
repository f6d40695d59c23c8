/*
 * A PDF file opened read-only with the platform PdfRenderer, rendering one page at a time to a
 * white bitmap of a given width. PdfRenderer allows a single open page, so rendering and closing
 * are synchronized.
 */
package ph.prinetix.shipmanpro.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** An open PDF; a file that cannot be opened has no pages. Call [close] when done. */
class PdfDoc(file: File) {

    private val fd: ParcelFileDescriptor? =
        runCatching { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }.getOrNull()

    private val renderer: PdfRenderer? = fd?.let { runCatching { PdfRenderer(it) }.getOrNull() }

    /** Read once at opening, so it stays valid after [close]. */
    val pageCount: Int = renderer?.pageCount ?: 0

    /** Page [index] scaled to [widthPx] wide, or null when it cannot be rendered. */
    @Synchronized
    fun page(index: Int, widthPx: Int): Bitmap? = runCatching {
        val page = renderer!!.openPage(index)
        try {
            val height = (page.height.toLong() * widthPx / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        } finally {
            page.close()
        }
    }.getOrNull()

    /** Closes the renderer and its file; later [page] calls return null. */
    @Synchronized
    fun close() {
        runCatching { renderer?.close() }
        runCatching { fd?.close() }
    }
}
