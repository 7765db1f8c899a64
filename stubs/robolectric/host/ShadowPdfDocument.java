// Stand-in for the host's PDF renderer (Android's native PDF backend, which Robolectric lacks):
// a Robolectric shadow of PdfDocument's native calls. Its pages are ordinary canvases, whose
// drawing Robolectric records (each page is kept as it is finished), and writeTo writes each
// page out plainly: a "== page N ==" line, then the text drawn on it, one line per drawText.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static long nextHandle = 1;

    @RealObject private PdfDocument document;
    private final List<Canvas> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return nextHandle++;
    }

    /** A page's canvas is an ordinary (recording) canvas of Robolectric's. */
    @Implementation
    protected static long nativeStartPage(long nativeDocument, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        Canvas canvas = page == null ? null : page.getCanvas();
        reflector(PdfDocumentReflector.class, document).finishPage(page);
        pages.add(canvas);
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }

    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            text.append("== page ").append(p + 1).append(" ==\n");
            ShadowCanvas canvas = Shadows.shadowOf(pages.get(p));
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                text.append(canvas.getDrawnTextEvent(i).text).append('\n');
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
        pages.clear();
    }
}
