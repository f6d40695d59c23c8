/*
 * A stand-in for the platform PdfRenderer under Robolectric, where the real one cannot run: it
 * counts the pages of the file (its "/Type /Page" objects) and draws each as a plain white page
 * of US Letter size, so the app's own PDF viewer runs. Registered for every test in
 * robolectric.properties.
 */
package ph.prinetix.shipmanpro.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    private var pages = 0

    @Implementation
    protected fun __constructor__(fd: ParcelFileDescriptor) {
        val text = String(FileInputStream(fd.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        pages = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
    }

    @Implementation
    protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstance(
        PdfRenderer.Page::class.java,
        arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType),
        arrayOf(real, index),
    )

    @Implementation
    protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {}

    @Implementation
    protected fun getWidth(): Int = 612

    @Implementation
    protected fun getHeight(): Int = 792

    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: android.graphics.Matrix?, mode: Int) {
        bitmap.eraseColor(android.graphics.Color.WHITE)
    }

    @Implementation
    protected fun close() {}
}
