/*
 * Robolectric tests of text recognition. One runs extractText on rendered words and on a file that
 * does not exist. The other checks how OcrCallback picks between a primary and a fallback result.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    @Test
    public void extractTextReadsPrintedWords() throws Exception {
        XidocxHost host = XidocxHost.start(false);
        Bitmap bitmap = Bitmap.createBitmap(1000, 260, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(90);
        // Large 90-pixel black text on white gives the recognizer clear glyphs.
        canvas.drawText("HELLO WORLD", 40, 170, paint);
        File file = new File(host.context.getCacheDir(), "words.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        XidocxHost.Answer a = host.call("extractText", "file://" + file.getPath());
        // The value is trimmed and lowercased before comparing, so case and surrounding whitespace
        // do not matter.
        assertEquals("hello world", String.valueOf(a.value).trim().toLowerCase());

        // A file that does not exist is rejected, not thrown, with the code and message checked
        // here.
        a = host.call("extractText", "file://" + new File(host.context.getCacheDir(), "none.png").getPath());
        assertEquals("OCR_FAILED", a.code);
        assertEquals("设备 OCR 失败，请检查图片", a.message);
    }

    @Test
    public void primaryTextUnlessBlankThenFallback() {
        assertEquals("中文", settle("中文", "Latin"));
        // Text made only of whitespace counts as blank, so the fallback's text wins.
        assertEquals("Latin", settle(" \n", "Latin"));
    }

    /**
     * Builds the callback from two finished tasks, primary first, and fires onSuccess. Whichever
     * text is chosen, both providers must end up closed.
     */
    private static Object settle(String primaryText, String fallbackText) {
        Provider primary = Providers.of(new PrimaryEngine());
        Provider fallback = Providers.of(FallbackEngineFactory.DEFAULT);
        XidocxHost.Answer a = new XidocxHost.Answer();
        new OcrCallback(Arrays.asList(new RecognitionTask(primaryText, null), new RecognitionTask(fallbackText, null)),
                a, primary, fallback).onSuccess(null);
        assertTrue(primary.closed && fallback.closed);
        return a.value;
    }
}
