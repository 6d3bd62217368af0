/*
 * Robolectric tests of the PDF calls protectPdf, pdfImages and scanPdf. Input PDFs are built with
 * PDFBox and input images saved as JPEGs in the app cache. Outputs are read back with PDFBox or
 * decoded as bitmaps. Refused input shows as the same thrown IllegalArgumentException with
 * Kotlin's default require message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfJobsTest {
    private final XidocxHost host = XidocxHost.start(false);

    /** A PDF whose pages have the given sizes, each with a black box over its top-left quarter. */
    private String pdf(float... sizes) throws Exception {
        File file = File.createTempFile("src", ".pdf", host.context.getCacheDir());
        try (PDDocument doc = new PDDocument()) {
            // The floats are read in pairs, width then height, with one pair per page.
            for (int i = 0; i < sizes.length; i += 2) {
                PDPage page = new PDPage(new PDRectangle(sizes[i], sizes[i + 1]));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // PDF coordinates start at the bottom left, so a box starting at half height
                    // with half the width covers the top-left quarter.
                    content.addRect(0, sizes[i + 1] / 2, sizes[i] / 2, sizes[i + 1] / 2);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return Uri.fromFile(file).toString();
    }

    private String image(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("src", ".jpg", host.context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Rethrows whatever the call threw as an AssertionError so the real cause shows. It also
     * requires the output to sit directly in the cache dir.
     */
    private File output(XidocxHost.Answer answer) {
        if (answer.thrown != null) {
            throw new AssertionError(answer.thrown);
        }
        File file = new File(Uri.parse((String) answer.value).getPath());
        assertEquals(host.context.getCacheDir(), file.getParentFile());
        return file;
    }

    private static void assertRefused(XidocxHost.Answer answer) {
        assertTrue(answer.thrown instanceof IllegalArgumentException);
        assertEquals("Failed requirement.", answer.thrown.getMessage());
    }

    /**
     * Compares blue, green and red (shifts 0, 8 and 16) separately, each within 40, and ignores
     * alpha. For example, 0xF01010 is near 0xFF0000.
     */
    private static void assertNear(int expected, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, rgb >> shift & 0xFF, 40);
        }
    }

    @Test
    public void protectPdfNeedsThePassword() throws Exception {
        File file = output(host.call("protectPdf", pdf(200, 200), "secret"));
        try {
            // Opening without a password must fail, so the file has a user password and not only
            // an owner password.
            PDDocument.load(file).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument doc = PDDocument.load(file, "secret")) {
            assertEquals(1, doc.getNumberOfPages());
            // The encryption key is 128 bits long.
            assertEquals(128, doc.getEncryption().getLength());
        }
        // An empty password is refused.
        assertRefused(host.call("protectPdf", pdf(200, 200), ""));
    }

    @Test
    public void pdfImagesRendersEachPage() throws Exception {
        // 300 x 400 gives scale 2; 1200 x 900 gives 2000 / 1200, the long side at 2000.
        List<String> uris = (List<String>) host.call("pdfImages", pdf(300, 400, 300, 400, 1200, 900)).value;
        assertEquals(3, uris.size());
        // 300 x 400 times 2 gives 600 x 800, and 1200 x 900 times 2000 / 1200 gives 2000 x 1500.
        int[][] sizes = {{600, 800}, {600, 800}, {2000, 1500}};
        for (int i = 0; i < 3; i++) {
            File file = new File(Uri.parse(uris.get(i)).getPath());
            assertTrue(file.getName().endsWith(".jpg"));
            assertEquals(host.context.getCacheDir(), file.getParentFile());
            Bitmap page = BitmapFactory.decodeFile(file.getPath());
            int w = sizes[i][0];
            int h = sizes[i][1];
            assertEquals(w, page.getWidth());
            assertEquals(h, page.getHeight());
            // Rendered rows run from the top, so the drawn box is dark at one quarter of each side
            // and the page is light at three quarters.
            assertTrue(Color.red(page.getPixel(w / 4, h / 4)) < 40);
            assertTrue(Color.red(page.getPixel(w * 3 / 4, h * 3 / 4)) > 215);
        }
        // DocumentActionFunction's rendering resolves its promise with the pages' URIs.
        assertEquals(3, ((List<String>) host.act(2, pdf(300, 400, 300, 400, 1200, 900)).value).size());
        // 62 floats make 31 pages of 100 x 100, which the call refuses.
        float[] many = new float[62];
        Arrays.fill(many, 100);
        assertRefused(host.call("pdfImages", pdf(many)));
    }

    @Test
    public void scanPdfMakesA4PagesWithTextLayer() throws Exception {
        // One landscape red image and one portrait blue image, with one text per image in the
        // second list.
        List<String> images = Arrays.asList(image(400, 300, Color.RED), image(300, 600, Color.BLUE));
        File file = output(host.call("scanPdf", images, Arrays.asList("hello world", "page two\n第二页")));
        try (PDDocument doc = PDDocument.load(file)) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            PDFRenderer renderer = new PDFRenderer(doc);
            String[] texts = {"hello world", "第二页"};
            int[] colors = {0xFF0000, 0x0000FF};
            for (int i = 0; i < 2; i++) {
                // 595 x 842 points is A4.
                assertEquals(595, doc.getPage(i).getMediaBox().getWidth(), 0.01);
                assertEquals(842, doc.getPage(i).getMediaBox().getHeight(), 0.01);
                // Restricting the stripper to a single page ties each text to its own page, and
                // the Chinese line on page two shows that non-Latin text is kept.
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                assertTrue(stripper.getText(doc).contains(texts[i]));
                // PDFBox renders at 72 dpi by default, so pixels match points and (297, 421) is
                // the page centre.
                BufferedImage page = renderer.renderImage(i);
                // The image is centred; the text at the top left stays unseen.
                assertNear(colors[i], page.getRGB(297, 421));
                // At 72 dpi this strip is x 18–59 and y 10–18 points near the top-left corner, and
                // it must render white.
                for (int x = 18; x < 60; x++) {
                    for (int y = 10; y < 19; y++) {
                        assertNear(0xFFFFFF, page.getRGB(x, y));
                    }
                }
            }
        }
        // Two images with only one text are refused.
        assertRefused(host.call("scanPdf", images, Collections.singletonList("one")));
    }
}
