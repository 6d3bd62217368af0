/*
 * Robolectric tests of the module's image calls: detectCorners, processImage, retouchImage and
 * joinImages. Each test paints a synthetic bitmap, saves it as a JPEG in the app cache and passes
 * its file URI by name through XidocxHost. The answer is either a promise value (an output file
 * URI, or a list of corner maps) or an exception the call threw, which the host catches. Pixel
 * checks use tolerances because the JPEG round trips are lossy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started host with no
     * activity.
     */
    private final XidocxHost host = XidocxHost.start(false);

    private static Bitmap image(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private String save(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("img", ".jpg", host.context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Checks that the call wrote its output under the cache dir, then decodes that file.
     */
    private Bitmap result(XidocxHost.Answer answer) {
        String path = Uri.parse((String) answer.value).getPath();
        assertTrue(path.startsWith(host.context.getCacheDir().getPath()));
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A point in the map form the calls accept; the corner tests show x and y are fractions of the
     * width and height (40 px of 400 is 0.1).
     */
    private static Map<String, Double> xy(double x, double y) {
        return Map.of("x", x, "y", y);
    }

    /**
     * Expects exactly four corners in the given order, each coordinate within 0.02.
     */
    private static void assertCorners(double[] expected, Object actual) {
        List<Map<String, Double>> corners = (List<Map<String, Double>>) actual;
        assertEquals(4, corners.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i * 2], corners.get(i).get("x"), 0.02);
            assertEquals(expected[i * 2 + 1], corners.get(i).get("y"), 0.02);
        }
    }

    /**
     * Neutral when the spread between the highest and lowest channel is within the tolerance; for
     * example, (200, 200, 205) passes with tolerance 8.
     */
    private static boolean gray(int pixel, int tolerance) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= tolerance;
    }

    @Test
    public void detectCornersFindsTheQuadrilateralInOrderOrElseTheFrame() throws Exception {
        Bitmap page = image(400, 300, Color.rgb(235, 235, 230));
        Path quad = new Path();
        // Drawn from bottom-left on, so the answer's order comes from the sorting.
        quad.moveTo(60, 270);
        quad.lineTo(40, 30);
        quad.lineTo(320, 60);
        quad.lineTo(360, 250);
        quad.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 30, 40));
        new Canvas(page).drawPath(quad, paint);
        // The drawn points, divided by 400 x 300, are (40,30)→(0.1,0.1), (320,60)→(0.8,0.2),
        // (360,250)→(0.9,0.833) and (60,270)→(0.15,0.9), so the expected order is top-left,
        // top-right, bottom-right, bottom-left.
        assertCorners(new double[]{0.1, 0.1, 0.8, 0.2, 0.9, 0.833, 0.15, 0.9},
                host.call("detectCorners", save(page)).value);
        // DocumentActionFunction's detection resolves its promise with the same corners.
        assertCorners(new double[]{0.1, 0.1, 0.8, 0.2, 0.9, 0.833, 0.15, 0.9}, host.act(1, save(page)).value);

        // A plain white page has no quadrilateral, so the full frame comes back.
        assertCorners(new double[]{0, 0, 1, 0, 1, 1, 0, 1},
                host.call("detectCorners", save(image(300, 200, Color.WHITE))).value);
    }

    @Test
    public void processImageCropsRotatesAndFilters() throws Exception {
        Bitmap source = image(200, 160, Color.rgb(40, 90, 210));
        Paint yellow = new Paint();
        yellow.setColor(Color.rgb(220, 180, 60));
        // The left half is yellow and the right half stays blue.
        new Canvas(source).drawRect(0, 0, 100, 160, yellow);
        String uri = save(source);
        List<Map<String, Double>> frame = Arrays.asList(xy(0, 0), xy(1, 0), xy(1, 1), xy(0, 1));
        // From 0.25 to 0.75 of 200 x 160 is pixels 50 to 150 by 40 to 120.
        List<Map<String, Double>> inner = Arrays.asList(xy(0.25, 0.25), xy(0.75, 0.25), xy(0.75, 0.75), xy(0.25, 0.75));

        // The middle 100 x 80, turned a quarter.
        Bitmap rotated = result(host.call("processImage", uri, inner, "none", 90.0, 1.0, 2000.0));
        // The quarter turn swaps the sides of the 100 x 80 crop.
        assertEquals(80, rotated.getWidth());
        assertEquals(100, rotated.getHeight());

        Bitmap gray = result(host.call("processImage", uri, frame, "gray", 0.0, 1.0, 2000.0));
        Bitmap mono = result(host.call("processImage", uri, frame, "mono", 0.0, 1.0, 2000.0));
        // Samples a 10-pixel grid that starts 5 pixels in, so edge pixels are never tested.
        for (int y = 5; y < 160; y += 10) {
            for (int x = 5; x < 200; x += 10) {
                assertTrue(gray(gray.getPixel(x, y), 8));
                int v = Color.red(mono.getPixel(x, y));
                // Mono pixels must be both neutral and near one extreme, below 20 or above 235.
                assertTrue(gray(mono.getPixel(x, y), 8) && (v < 20 || v > 235));
            }
        }
        // The left half (yellow) is light enough for white, the right half (blue) goes black.
        assertTrue(Color.red(mono.getPixel(50, 80)) > 235 && Color.red(mono.getPixel(150, 80)) < 20);

        // enhance evens a grey page out to white against its block background.
        Bitmap paper = image(200, 160, Color.rgb(170, 170, 170));
        // A default Paint draws black, so this makes a 20 x 20 dark block in the middle.
        new Canvas(paper).drawRect(90, 70, 110, 90, new Paint());
        Bitmap enhanced = result(host.call("processImage", save(paper), frame, "enhance", 0.0, 1.0, 2000.0));
        // The grey background is pushed above 245, while the block stays below 40.
        assertTrue(Color.red(enhanced.getPixel(20, 20)) > 245 && Color.red(enhanced.getPixel(100, 80)) < 40);

        // Three corners are refused with IllegalArgumentException carrying the default message of
        // Kotlin's require; the host catches it as thrown rather than as a rejection.
        XidocxHost.Answer three = host.call("processImage", uri, frame.subList(0, 3), "none", 0.0, 1.0, 2000.0);
        assertEquals("Failed requirement.", three.thrown.getMessage());
        assertTrue(three.thrown instanceof IllegalArgumentException);
    }

    @Test
    public void retouchImageRemovesColourAndMarks() throws Exception {
        Bitmap page = image(200, 200, Color.rgb(200, 200, 200));
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 40, 150));
        canvas.drawRect(0, 0, 60, 60, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(150, 150, 10, paint);
        // The mark is centred on the dot at (150, 150), which is 0.75 of the 200-pixel sides.
        List<Map<String, Double>> marks = Collections.singletonList(Map.of("x", 0.75, "y", 0.75, "radius", 0.1));

        Bitmap out = result(host.call("retouchImage", save(page), false, true, marks));
        // Brightest channel 150 scaled by 255/220 gives grey 173.
        assertTrue(gray(out.getPixel(30, 30), 6));
        assertEquals(173, Color.red(out.getPixel(30, 30)), 6);
        // The black dot under the mark becomes white.
        assertTrue(Color.red(out.getPixel(150, 150)) > 245);
        // Grey outside the coloured square and the mark keeps its 200.
        assertEquals(200, Color.red(out.getPixel(100, 100)), 6);
    }

    @Test
    public void retouchImageFlattensACurvedLine() throws Exception {
        Bitmap page = image(240, 600, Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        Canvas canvas = new Canvas(page);
        for (int x = 0; x < 240; x++) {
            // t runs from -1 to 1 across the width, so the 6-pixel-thick line sits at y 315 at
            // both edges and at 300 in the middle.
            double t = x / 239.0 * 2 - 1;
            float y = (float) (300 + 15 * t * t);
            canvas.drawRect(x, y - 3, x + 1, y + 3, paint);
        }
        Bitmap out = result(host.call("retouchImage", save(page), true, false, Collections.emptyList()));
        // After flattening, the top of the line at columns 10 and 230 is within 3 rows of where it
        // is at column 120.
        assertEquals(darkRow(out, 120), darkRow(out, 10), 3);
        assertEquals(darkRow(out, 120), darkRow(out, 230), 3);
    }

    /**
     * Gives the first row from the top whose red channel is under 100, or -1 if there is none.
     */
    private static int darkRow(Bitmap bitmap, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (Color.red(bitmap.getPixel(x, y)) < 100) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void joinImagesStacksAtTheWidestWidthCappedAt1400() throws Exception {
        String wide = save(image(1600, 200, Color.RED));
        String narrow = save(image(800, 400, Color.BLUE));
        Bitmap joined = result(host.call("joinImages", Arrays.asList(wide, narrow), 0.9));
        // The 1600-wide image is scaled down to 1400, so its height becomes 200 * 1400 / 1600 =
        // 175. The 800-wide one is scaled up to 1400, so its height becomes 400 * 1400 / 800 =
        // 700.
        assertEquals(1400, joined.getWidth());
        assertEquals(175 + 700, joined.getHeight());
        // Row 80 falls in the red band (0–174) and row 500 in the blue band (175–874).
        assertTrue(Color.red(joined.getPixel(700, 80)) > 200 && Color.blue(joined.getPixel(700, 500)) > 200);

        // An empty list is refused the same way.
        XidocxHost.Answer empty = host.call("joinImages", Collections.emptyList(), 0.9);
        assertEquals("Failed requirement.", empty.thrown.getMessage());
    }
}
