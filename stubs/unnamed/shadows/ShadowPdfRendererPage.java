// Robolectric stand-in for Android's PDF engine (android.graphics.pdf.PdfRenderer.Page), handing on
// to PDFBox: sizes in points from the page's crop box, and rendering by PDFBox's PDFRenderer.
package unnamed.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
        this.index = index;
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        // A page turned by a quarter shows its box's height as its width.
        boolean turned = page.getRotation() % 180 != 0;
        this.width = (int) (turned ? box.getHeight() : box.getWidth());
        this.height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Draws the page over the bitmap's pixels, scaled to fill the bitmap. Clip and transform are
     * taken as null, the only values the callers pass.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int w = destination.getWidth();
        int h = destination.getHeight();
        // The page is rendered onto a clear image (PDFBox clears to the background colour first),
        // which then goes over the bitmap's pixels.
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setBackground(new Color(0, 0, 0, 0));
        try {
            new PDFRenderer(document).renderPageToGraphics(index, graphics, (float) w / width, (float) h / height,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        graphics = image.createGraphics();
        graphics.drawImage(page, 0, 0, null);
        graphics.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        // Nothing is held open per page.
    }
}
