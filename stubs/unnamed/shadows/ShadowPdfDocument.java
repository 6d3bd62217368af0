// Robolectric stand-in for Android's PDF engine (android.graphics.pdf.PdfDocument), handing on to
// PDFBox: each page's canvas puts its bitmaps and text straight into a PDFBox page, and writeTo
// saves the PDF. Transparent text becomes an invisible text layer.
package unnamed.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Fonts tried in turn for each character: PDFBox's own Latin font, then the CJK fallback font
     * that Robolectric's native runtime brings as an Android system font.
     */
    private static final String[] FONTS = {"/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf",
            "/fonts/DroidSansFallback.ttf"};

    private PDDocument document;
    private final List<PDFont> fonts = new ArrayList<>();
    private PageCanvas current;

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (document == null) {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        PDPage page = new PDPage(new PDRectangle(pageInfo.getPageWidth(), pageInfo.getPageHeight()));
        document.addPage(page);
        current = new PageCanvas(page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        current.content.close();
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        if (document != null) {
            document.close();
            document = null;
        }
    }

    /**
     * The first font that has the code point, loading fonts as needed; null where none has it.
     */
    private PDFont fontFor(int codePoint) throws IOException {
        for (int i = 0; i < FONTS.length; i++) {
            if (i == fonts.size()) {
                InputStream stream = ShadowPdfDocument.class.getResourceAsStream(FONTS[i]);
                if (stream == null) {
                    return null;
                }
                try {
                    fonts.add(PDType0Font.load(document, stream, true));
                } finally {
                    stream.close();
                }
            }
            try {
                fonts.get(i).encode(new String(Character.toChars(codePoint)));
                return fonts.get(i);
            } catch (IllegalArgumentException e) {
                // Not in this font: try the next.
            }
        }
        return null;
    }

    /**
     * A canvas whose drawBitmap and drawText go into the page's content stream, in the page's
     * points with the origin moved from the top to the bottom.
     */
    private final class PageCanvas extends Canvas {
        final PDPageContentStream content;
        final float pageHeight;

        PageCanvas(PDPage page) {
            try {
                content = new PDPageContentStream(document, page);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            pageHeight = page.getMediaBox().getHeight();
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // The whole bitmap is drawn: callers pass no source rectangle.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, bitmap.hasAlpha() ? BufferedImage.TYPE_INT_ARGB
                    : BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            try {
                content.drawImage(LosslessFactory.createFromImage(document, image), dst.left, pageHeight - dst.bottom,
                        dst.width(), dst.height());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            int color = paint.getColor();
            try {
                content.beginText();
                content.setRenderingMode(Color.alpha(color) == 0 ? RenderingMode.NEITHER : RenderingMode.FILL);
                content.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
                content.newLineAtOffset(x, pageHeight - y);
                // Runs of characters that one font has are shown together; characters no font
                // has are left out.
                int start = 0;
                PDFont runFont = null;
                for (int i = 0; i <= text.length(); ) {
                    int codePoint = i < text.length() ? text.codePointAt(i) : -1;
                    PDFont font = codePoint < 0 ? null : fontFor(codePoint);
                    if (font != runFont || codePoint < 0) {
                        if (runFont != null) {
                            content.setFont(runFont, paint.getTextSize());
                            content.showText(text.substring(start, i));
                        }
                        start = i;
                        runFont = font;
                    }
                    i += codePoint < 0 ? 1 : Character.charCount(codePoint);
                }
                content.endText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
