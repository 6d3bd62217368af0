package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the on-device text recognizer: it runs Debian's tesseract on the image file in the
 * given language and hands back the text it reads. Recognition runs before recognize returns.
 */
public final class Provider {

    public final String language;
    public boolean closed;

    Provider(String language) {
        this.language = language;
    }

    public RecognitionTask recognize(ImageSource image) {
        try {
            if (closed) {
                throw new IllegalStateException("Recognizer is closed");
            }
            // Only a file can be read here: content URIs have no resolver behind them.
            File file = new File(String.valueOf(image.uri.getPath()));
            if ("content".equals(image.uri.getScheme()) || !file.canRead()) {
                throw new IOException("Cannot read image " + image.uri);
            }
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) {
                throw new IOException("tesseract failed on " + file);
            }
            return new RecognitionTask(out.toString(StandardCharsets.UTF_8).strip(), null);
        } catch (Exception e) {
            return new RecognitionTask(null, e);
        }
    }

    public void close() {
        closed = true;
    }
}
