package unnamed;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the on-device text recognizer's input image (made from a context and an image URI).
 * It keeps the URI; the recognition reads the image file behind it.
 */
public final class ImageSource {

    public final Uri uri;

    private ImageSource(Uri uri) {
        this.uri = uri;
    }

    public static ImageSource of(Context context, Uri uri) {
        return new ImageSource(uri);
    }
}
