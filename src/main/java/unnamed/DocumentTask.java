/*
 * Runs one of several document and app-update operations, picked by an integer action code,
 * against the application context that an XidocxModule supplies. invoke unpacks an Object[] of
 * arguments for the chosen branch and reads local files addressed by URI strings. It writes each
 * new PDF or JPEG into the app's cache directory under a random UUID name and returns that file's
 * URI. The image branches follow the same pattern: decode a bitmap, change its pixels through a
 * Canvas or an int array, compress it, then recycle the bitmaps. Two branches share UpdateManager
 * preferences to download an update and later install it, and every throwable leaves through
 * sneakyThrow unchecked.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * A Function1 whose invoke performs the operation fixed at construction; each instance is bound to
 * one action code and one module, and both fields are final.
 */
public final class DocumentTask implements Function1 {
    /**
     * Chooses the switch branch in invoke: 0 to 9 select specific operations, and any other value
     * falls through to the default branch, which installs a downloaded update.
     */
    public final int action;
    /**
     * Supplies the React application context and the current activity; every branch except outline
     * detection reads its context from here.
     */
    public final XidocxModule module;

    public DocumentTask(XidocxModule module, int action) {
        this.action = action;
        this.module = module;
    }

    /**
     * For most actions obj must be an Object[] whose positions match that branch; action 9 and the
     * default branch ignore it. Results are URI strings, a list of URI strings, a list of corner
     * maps, Boolean.TRUE, Unit, a version number or an install status, and each branch ends in
     * return null after a failed context or input check.
     */
    @Override
    public final Object invoke(Object obj) {
        // Checked exceptions from file, PDF and package-manager calls all reach the single catch
        // at the end, because Function1.invoke declares no checked exceptions they could otherwise
        // pass through.
        try {
            switch (this.action) {
                case 0: {
                    // Password-protect a PDF file
                    Object[] args = (Object[]) obj;
                    // Arguments are read as position 0 for the PDF URI and position 1 for the user
                    // password.
                    String password = (String) args[1];
                    String pdfUrl = (String) args[0];
                    // An empty user password is rejected before any file is opened, so no output
                    // is written without a password.
                    if (password.length() > 0) {
                        Context context = this.module.getAppContext().getReactContext();
                        if (context != null) {
                            // The output gets a fresh random name in the cache directory, so the
                            // input file is left untouched and repeated calls write separate
                            // files.
                            File outputFile = new File(context.getCacheDir(), UUID.randomUUID() + ".pdf");
                            // Only the URI's path component is used, so the argument has to
                            // resolve to a readable local file; a URI with no path fails in
                            // requireNonNull.
                            File inputFile = new File(Objects.requireNonNull(Uri.parse(pdfUrl).getPath()));
                            PDDocument pdfEncryptor = PDDocument.load(inputFile);
                            try {
                                // The owner password is a random UUID that this method neither
                                // returns nor stores, so only the user password given by the
                                // caller is known outside this call.
                                String ownerPassword = UUID.randomUUID().toString();
                                // PDFBox's default AccessPermission allows every operation, so the
                                // passwords are the only protection the policy adds.
                                AccessPermission pdfPermissions = new AccessPermission();
                                StandardProtectionPolicy pdfEncryptionSettings = new StandardProtectionPolicy(ownerPassword, password,
                                        pdfPermissions);
                                // The policy asks for a 128-bit key, and setPreferAES selects AES
                                // over RC4 at that length.
                                pdfEncryptionSettings.setEncryptionKeyLength(128);
                                pdfEncryptionSettings.setPreferAES(true);
                                // protect only records the encryption settings on the document;
                                // they take effect when save writes the file, so the two calls
                                // must stay in this order.
                                pdfEncryptor.protect(pdfEncryptionSettings);
                                pdfEncryptor.save(outputFile);
                            } catch (Throwable th) {
                                // On failure the document and the throwable go to
                                // Closeables.closeFinally before rethrowing, while the success
                                // path closes the document explicitly after the try.
                                Closeables.closeFinally(pdfEncryptor, th);
                                throw th;
                            }
                            pdfEncryptor.close();
                            // The result is a file URI string for the encrypted copy in the cache
                            // directory.
                            return Uri.fromFile(outputFile).toString();
                        }
                        Log.failCheck("No context");
                    } else {
                        LogUtils.failRequirement("Failed requirement.");
                    }
                    return null;
                }
                case 1: {
                    // Stitch several images vertically into one JPEG
                    Object[] args = (Object[]) obj;
                    XidocxModule module = this.module;
                    Object first = args[0];
                    // Quality is a fraction such as 0.85, converted to a JPEG percentage at
                    // compression time.
                    double quality = ((Number) args[1]).doubleValue();
                    List paths = (List) first;
                    // Between 1 and 30 paths are accepted, and the count check runs before any
                    // file is read.
                    if (!paths.isEmpty() && paths.size() <= 30) {
                        Context context = module.getAppContext().getReactContext();
                        if (context != null) {
                            // sizes holds one (width, height) pair per path, in path order; the
                            // drawing loop looks pairs up by its running index, so the two lists
                            // must stay aligned.
                            ArrayList sizes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
                            for (String path : (List<String>) paths) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inJustDecodeBounds makes decodeFile read only the header
                                // dimensions without allocating pixels, keeping the measuring pass
                                // cheap for up to 30 images.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(Uri.parse(path).getPath(), options);
                                int outWidth = options.outWidth;
                                // A file that cannot be decoded leaves outWidth or outHeight at -1
                                // or 0. That aborts the whole stitch rather than skipping the one
                                // image.
                                if (outWidth > 0 && options.outHeight > 0) {
                                    Integer imageWidth = outWidth;
                                    Integer imageHeight = options.outHeight;
                                    sizes.add(new Pair(imageWidth, imageHeight));
                                    continue;
                                }
                                LogUtils.failRequirement("Failed requirement.");
                                return null;
                            }
                            Iterator iterator = sizes.iterator();
                            if (iterator.hasNext()) {
                                // The widest image sets the common width, capped at 1400 pixels on
                                // the next step.
                                int maxWidth = ((Number) ((Pair) iterator.next()).getFirst()).intValue();
                                while (iterator.hasNext()) {
                                    int nextWidth = ((Number) ((Pair) iterator.next()).getFirst()).intValue();
                                    if (maxWidth < nextWidth) {
                                        maxWidth = nextWidth;
                                    }
                                }
                                int width = Math.min(1400, maxWidth);
                                double totalHeight = 0.0;
                                for (Pair pair : (ArrayList<Pair>) sizes) {
                                    // Each image is scaled to the common width while keeping its
                                    // aspect ratio, so it adds h*width/w to the height. For
                                    // example, 1000x500 and 2000x1000 at width 1400 add 700 + 700
                                    // = 1400.
                                    totalHeight += (double) ((Number) pair.getSecond()).intValue() * width
                                            / ((Number) pair.getFirst()).doubleValue();
                                }
                                double widthValue = width;
                                // Keep the stitched image below about 20 megapixels
                                double scale = Math.min(1.0, Math.sqrt(2E07 / (widthValue * totalHeight)));
                                // max(1, ...) keeps both bitmap dimensions positive even when the
                                // scaled value truncates to 0.
                                int scaledWidth = Math.max(1, (int) (widthValue * scale));
                                Bitmap bitmap = Bitmap.createBitmap(scaledWidth, Math.max(1, (int) (totalHeight * scale)),
                                        Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                // -1 is opaque white as an ARGB int. It fills any gaps left by
                                // fractional slot edges and gives the JPEG an opaque white base.
                                canvas.drawColor(-1);
                                Iterator pathIterator = paths.iterator();
                                int index = 0;
                                float top = 0.0F;
                                while (pathIterator.hasNext()) {
                                    // With a null source rect, drawBitmap stretches the whole
                                    // decoded part into the destination rect. The slot size
                                    // therefore sets the layout, whatever size loadScaledBitmap
                                    // returned.
                                    Bitmap part = XidocxModule.loadScaledBitmap((String) pathIterator.next(), scaledWidth);
                                    float partHeight = ((Number) ((Pair) sizes.get(index)).getSecond()).intValue();
                                    float right = scaledWidth;
                                    // The slot height comes from the original size ratio at the
                                    // scaled width; a 2000x1000 image at width 1000 gets a
                                    // 500-pixel slot. top accumulates as a float, so slot edges
                                    // can fall between pixels.
                                    float bottom = partHeight * right / ((Number) ((Pair) sizes.get(index)).getFirst()).floatValue() + top;
                                    canvas.drawBitmap(part, (android.graphics.Rect) null, new RectF(0.0F, top, right, bottom), (Paint) null);
                                    // Each part is recycled as soon as it is drawn, so only one
                                    // part bitmap and the canvas bitmap are held at a time.
                                    part.recycle();
                                    top = bottom;
                                    index++;
                                }
                                File file = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
                                FileOutputStream stream = new FileOutputStream(file);
                                try {
                                    // quality*100 is truncated (0.855 becomes 85) and passed
                                    // through MathUtils.clampInt with bounds 10 and 100 before it
                                    // becomes the JPEG quality.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG,
                                            MathUtils.clampInt((int) (quality * 100.0), 10, 100), stream);
                                } catch (Throwable th) {
                                    Closeables.closeFinally(stream, th);
                                    throw th;
                                }
                                stream.close();
                                // The stitched bitmap is recycled only after compress has written
                                // the stream and the stream is closed.
                                bitmap.recycle();
                                return Uri.fromFile(file).toString();
                            }
                            NoElements.fail();
                            return null;
                        }
                        Log.failCheck("No context");
                    } else {
                        LogUtils.failRequirement("Failed requirement.");
                    }
                    return null;
                }
                case 2: {
                    // Share local files through the system chooser
                    Object[] args = (Object[]) obj;
                    // Each entry is a URI string, and the list must contain at least one entry.
                    List paths = (List) args[0];
                    if (!paths.isEmpty()) {
                        Context context = this.module.getAppContext().getReactContext();
                        if (context != null) {
                            ArrayList uris = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
                            Iterator iterator = paths.iterator();
                            while (iterator.hasNext()) {
                                Uri uri = Uri.parse((String) iterator.next());
                                // Only file-scheme URIs that name an existing regular file are
                                // accepted. A content URI, a directory or a missing file aborts
                                // the whole share before any intent is built.
                                if (StringUtils.equal(uri.getScheme(), "file")) {
                                    File file = new File(Objects.requireNonNull(uri.getPath()));
                                    if (file.isFile()) {
                                        // Each file becomes a content URI from the FileProvider
                                        // whose authority is the package name plus
                                        // ".SharingFileProvider". getUriForFile throws
                                        // IllegalArgumentException for a file outside the paths
                                        // that provider exposes.
                                        uris.add(FileProvider.getUriForFile(context,
                                                context.getPackageName() + ".SharingFileProvider", file));
                                        continue;
                                    }
                                }
                                LogUtils.failRequirement("Failed requirement.");
                                return null;
                            }
                            // The copy is an ArrayList because putParcelableArrayListExtra
                            // requires one when several files are shared.
                            ArrayList shareUris = new ArrayList<>(uris);
                            boolean allJpg = true;
                            for (Object path : paths) {
                                if (!StringsKt.endsWith((String) path, ".jpg", true)) {
                                    allJpg = false;
                                    break;
                                }
                            }
                            String mimeType;
                            if (allJpg) {
                                mimeType = "image/jpeg";
                            } else {
                                boolean allPdf = true;
                                for (Object path : paths) {
                                    if (!StringsKt.endsWith((String) path, ".pdf", true)) {
                                        allPdf = false;
                                        break;
                                    }
                                }
                                if (allPdf) {
                                    mimeType = "application/pdf";
                                } else {
                                    boolean allDocx = true;
                                    for (Object path : paths) {
                                        if (!StringsKt.endsWith((String) path, ".docx", true)) {
                                            allDocx = false;
                                            break;
                                        }
                                    }
                                    if (allDocx) {
                                        mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                                    } else {
                                        mimeType = "*/*";
                                    }
                                }
                            }
                            // One file uses ACTION_SEND with a single Uri in EXTRA_STREAM; two or
                            // more use ACTION_SEND_MULTIPLE with a list, the form each action
                            // defines for that extra.
                            String intentAction = shareUris.size() == 1 ? "android.intent.action.SEND"
                                    : "android.intent.action.SEND_MULTIPLE";
                            Intent intent = new Intent(intentAction);
                            intent.setType(mimeType);
                            if (shareUris.size() == 1) {
                                intent.putExtra("android.intent.extra.STREAM", (Parcelable) shareUris.get(0));
                            } else {
                                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", shareUris);
                            }
                            // The ClipData holds every URI, the first as its initial item and the
                            // rest appended in order, so the read grant on the intent covers each
                            // shared file.
                            ClipData clipData = ClipData.newUri(context.getContentResolver(), "Documents",
                                    (Uri) shareUris.get(0));
                            for (Uri uri : (List<Uri>) CollectionsKt.drop(shareUris, 1)) {
                                clipData.addItem(new ClipData.Item(uri));
                            }
                            intent.setClipData(clipData);
                            // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the
                            // chosen app read the provider URIs listed in the clip.
                            intent.addFlags(1);
                            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which Android requires when
                            // startActivity is called from a context that is not an Activity.
                            context.startActivity(Intent.createChooser(intent, "Share").addFlags(268435456));
                            // TRUE means the chooser was launched; it says nothing about whether
                            // the user went on to share.
                            return Boolean.TRUE;
                        }
                        Log.failCheck("No context");
                    } else {
                        LogUtils.failRequirement("Failed requirement.");
                    }
                    return null;
                }
                case 3: {
                    // Detect the document outline and return its corners as relative coordinates
                    Object[] args = (Object[]) obj;
                    String urlString = (String) args[0];
                    // initLocal loads the OpenCV native library bundled with the app; if it fails,
                    // no bitmap is decoded and the branch ends after the failure check.
                    if (OpenCVLoader.initLocal()) {
                        // Detection works on a copy loaded with bound 900. The corners are
                        // returned relative to that copy's size, so they can be applied to an
                        // image of any resolution.
                        Bitmap bitmap = XidocxModule.loadScaledBitmap(urlString, 900.0);
                        // The four Mats and the contours each hold native memory; the finally
                        // block releases all of them and recycles the bitmap, whether detection
                        // returns or throws.
                        Mat mat = new Mat();
                        Mat grayMat = new Mat();
                        Mat edgesMat = new Mat();
                        Mat hierarchyMat = new Mat();
                        ArrayList contours = new ArrayList<>();
                        try {
                            Utils.bitmapToMat(bitmap, mat);
                            // The steps are grayscale, a 5x5 Gaussian blur against paper texture,
                            // Canny edges with thresholds 75 and 200, then a 3x3 dilation. The
                            // dilation joins small breaks in the page border so it comes out as
                            // one contour.
                            Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_RGBA2GRAY);
                            Imgproc.GaussianBlur(grayMat, grayMat, new Size(5.0, 5.0), 0.0);
                            Imgproc.Canny(grayMat, edgesMat, 75.0, 200.0);
                            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3.0, 3.0));
                            try {
                                Imgproc.dilate(edgesMat, edgesMat, kernel);
                            } catch (Throwable th) {
                                kernel.release();
                                throw th;
                            }
                            kernel.release();
                            // RETR_LIST returns every contour without nesting, and
                            // CHAIN_APPROX_SIMPLE keeps only the endpoints of straight runs.
                            Imgproc.findContours(edgesMat, contours, hierarchyMat, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                            // A candidate must exceed 10% of the image area, for example 60000 for
                            // a 600x1000 bitmap. The threshold then rises to each accepted area,
                            // so the loop ends with the largest convex quadrilateral above that
                            // floor.
                            double bestArea = bitmap.getWidth() * bitmap.getHeight() * 0.1;
                            List best = null;
                            for (Object contour : contours) {
                                Point[] contourPoints = ((MatOfPoint) contour).toArray();
                                // approxPolyDP and arcLength take floating-point points, so each
                                // contour is copied into a MatOfPoint2f first.
                                MatOfPoint2f contourBuffer = new MatOfPoint2f(Arrays.copyOf(contourPoints, contourPoints.length));
                                MatOfPoint2f approxBuffer = new MatOfPoint2f();
                                try {
                                    // The tolerance is 2% of the closed perimeter, about 40 pixels
                                    // for a 2000-pixel outline, which reduces a slightly wavy page
                                    // border to four vertices.
                                    Imgproc.approxPolyDP(contourBuffer, approxBuffer, Imgproc.arcLength(contourBuffer, true) * 0.02, true);
                                    Point[] approxPoints = approxBuffer.toArray();
                                    // The approximation goes back into an integer MatOfPoint, the
                                    // form contourArea and isContourConvex are given here.
                                    MatOfPoint contourHolder = new MatOfPoint(Arrays.copyOf(approxPoints, approxPoints.length));
                                    try {
                                        double area = Imgproc.contourArea(contourHolder);
                                        // Keep the largest convex quadrilateral
                                        if (approxPoints.length == 4 && area > bestArea && Imgproc.isContourConvex(contourHolder)) {
                                            best = CollectionsKt.listOf(approxPoints);
                                            bestArea = area;
                                        }
                                    } finally {
                                        // Each contour's temporary Mats are released in finally
                                        // blocks, so a long contour list does not hold native
                                        // memory until the end.
                                        contourHolder.release();
                                    }
                                } finally {
                                    contourBuffer.release();
                                    approxBuffer.release();
                                }
                            }
                            Iterable corners;
                            // With no qualifying quadrilateral the full image rectangle is
                            // returned, so this path still yields four corners in the same
                            // clockwise order.
                            if (best == null) {
                                Point[] fallback = new Point[4];
                                fallback[0] = new Point(0.0, 0.0);
                                fallback[1] = new Point(bitmap.getWidth(), 0.0);
                                fallback[2] = new Point(bitmap.getWidth(), bitmap.getHeight());
                                fallback[3] = new Point(0.0, bitmap.getHeight());
                                corners = CollectionsKt.listOf(fallback);
                            } else {
                                // Order corners: top-left, top-right, bottom-right, bottom-left
                                Point[] ordered = new Point[4];
                                Iterator iterator = best.iterator();
                                if (!iterator.hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                Object topLeft = iterator.next();
                                if (iterator.hasNext()) {
                                    Point point = (Point) topLeft;
                                    double bestValue = point.x + point.y;
                                    do {
                                        Object next = iterator.next();
                                        Point candidate = (Point) next;
                                        double value = candidate.x + candidate.y;
                                        // Double.compare with a strict test keeps the earliest
                                        // point when two share the same sum; the other three
                                        // searches do the same for their keys.
                                        if (Double.compare(bestValue, value) > 0) {
                                            topLeft = next;
                                            bestValue = value;
                                        }
                                    } while (iterator.hasNext());
                                }
                                ordered[0] = (Point) topLeft;
                                Iterator iterator2 = best.iterator();
                                if (!iterator2.hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                Object topRight = iterator2.next();
                                if (iterator2.hasNext()) {
                                    Point point = (Point) topRight;
                                    double bestValue = point.x - point.y;
                                    do {
                                        Object next = iterator2.next();
                                        Point candidate = (Point) next;
                                        double value = candidate.x - candidate.y;
                                        if (Double.compare(bestValue, value) < 0) {
                                            topRight = next;
                                            bestValue = value;
                                        }
                                    } while (iterator2.hasNext());
                                }
                                ordered[1] = (Point) topRight;
                                Iterator iterator3 = best.iterator();
                                if (!iterator3.hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                Object bottomRight = iterator3.next();
                                if (iterator3.hasNext()) {
                                    Point point = (Point) bottomRight;
                                    double bestValue = point.x + point.y;
                                    do {
                                        Object next = iterator3.next();
                                        Point candidate = (Point) next;
                                        double value = candidate.x + candidate.y;
                                        if (Double.compare(bestValue, value) < 0) {
                                            bottomRight = next;
                                            bestValue = value;
                                        }
                                    } while (iterator3.hasNext());
                                }
                                ordered[2] = (Point) bottomRight;
                                Iterator iterator4 = best.iterator();
                                if (!iterator4.hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                Object bottomLeft = iterator4.next();
                                if (iterator4.hasNext()) {
                                    Point point = (Point) bottomLeft;
                                    double bestValue = point.x - point.y;
                                    do {
                                        Object next = iterator4.next();
                                        Point candidate = (Point) next;
                                        double value = candidate.x - candidate.y;
                                        if (Double.compare(bestValue, value) > 0) {
                                            bottomLeft = next;
                                            bestValue = value;
                                        }
                                    } while (iterator4.hasNext());
                                }
                                ordered[3] = (Point) bottomLeft;
                                corners = CollectionsKt.listOf(ordered);
                            }
                            // Each corner becomes a map with keys "x" and "y" relative to the
                            // bitmap, passed through clampDouble with bounds 0 and 1. For example,
                            // x = 300 in a 600-wide bitmap gives 0.5. These are the same keys the
                            // crop branch reads from its corner maps.
                            ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(corners, 10));
                            for (Object corner : corners) {
                                Pair[] pairs = new Pair[2];
                                Point point = (Point) corner;
                                Double relativeX = MathUtils.clampDouble(point.x / bitmap.getWidth(), 0.0, 1.0);
                                pairs[0] = new Pair<>("x", relativeX);
                                Double relativeY = MathUtils.clampDouble(point.y / bitmap.getHeight(), 0.0, 1.0);
                                pairs[1] = new Pair<>("y", relativeY);
                                result.add(MapsKt.mapOf(pairs));
                            }
                            return result;
                        } finally {
                            mat.release();
                            grayMat.release();
                            edgesMat.release();
                            hierarchyMat.release();
                            // findContours fills the list with MatOfPoint objects that each own
                            // native memory, so each is released separately.
                            for (MatOfPoint contour : (ArrayList<MatOfPoint>) contours) {
                                contour.release();
                            }
                            bitmap.recycle();
                        }
                    }
                    Log.failCheck("Unable to initialize local document detector");
                    return null;
                }
                case 4: {
                    // Crop the document quadrilateral, apply the filter and rotate
                    Object[] args = (Object[]) obj;
                    // Arguments in order: image URI, four corner maps, filter name, rotation in
                    // degrees, quality fraction, and a size bound in pixels.
                    String urlString = (String) args[0];
                    List corners = (List) args[1];
                    String filter = (String) args[2];
                    int rotation = ((Number) args[3]).intValue();
                    double quality = ((Number) args[4]).doubleValue();
                    double maxSize = ((Number) args[5]).doubleValue();
                    XidocxModule module = this.module;
                    Context context = module.getAppContext().getReactContext();
                    if (context != null) {
                        // The source is decoded with maxSize as its bound, and the same maxSize
                        // later caps the output size.
                        Bitmap source = XidocxModule.loadScaledBitmap(urlString, maxSize);
                        float sourceWidth = source.getWidth();
                        float sourceHeight = source.getHeight();
                        ArrayList coordinates = new ArrayList<>();
                        // Each corner map supplies relative x and y, multiplied by the source
                        // size, and a missing key counts as 0. Four maps give eight floats, x0,y0
                        // through x3,y3, in the order top-left, top-right, bottom-right,
                        // bottom-left, which the destination rectangle below assumes.
                        for (Map map : (Iterable<Map>) corners) {
                            Double x = (Double) map.get("x");
                            double y = 0.0;
                            Float scaledX = (float) (sourceWidth * (x != null ? x.doubleValue() : 0.0));
                            Double yValue = (Double) map.get("y");
                            if (yValue != null) {
                                y = yValue;
                            }
                            CollectionsKt.addAll(coordinates,
                                    CollectionsKt.listOf(new Float[]{scaledX, (float) (sourceHeight * y)}));
                        }
                        float[] points = CollectionsKt.toFloatArray(coordinates);
                        // Exactly four corners are required; any other number of maps is rejected.
                        if (points.length == 8) {
                            for (float value : points) {
                                // Rejects NaN and infinite coordinates
                                if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                    LogUtils.failRequirement("Failed requirement.");
                                    return null;
                                }
                            }
                            // The output size averages opposite edges: width from the top edge (0
                            // to 1) and bottom edge (3 to 2), height from the left (0 to 3) and
                            // right (1 to 2). A top edge of 1000 and a bottom edge of 960 give a
                            // width of 980.
                            double topEdge = XidocxModule.pointDistance(points, 0, 1);
                            double outWidthValue = (XidocxModule.pointDistance(points, 3, 2) + topEdge) / 2.0;
                            double leftEdge = XidocxModule.pointDistance(points, 0, 3);
                            double outHeightValue = (XidocxModule.pointDistance(points, 1, 2) + leftEdge) / 2.0;
                            // A quadrilateral one pixel or less across in either direction is
                            // rejected.
                            if (outWidthValue > 1.0 && outHeightValue > 1.0) {
                                // The scale only shrinks, fitting the longer side into maxSize.
                                // 3000x4000 with maxSize 2000 gives scale 0.5 and a 1500x2000
                                // output.
                                double scale = Math.min(1.0, maxSize / Math.max(outWidthValue, outHeightValue));
                                int outWidth = Math.max(1, (int) (outWidthValue * scale));
                                int outHeight = Math.max(1, (int) (outHeightValue * scale));
                                Matrix matrix = new Matrix();
                                float right = outWidth;
                                float bottom = outHeight;
                                // With four point pairs, setPolyToPoly builds a perspective
                                // transform that maps the source corners onto the output
                                // rectangle. It returns false when no such transform exists, such
                                // as for collinear corners, and that leads to the check failure.
                                if (matrix.setPolyToPoly(points, 0, new float[]{0.0F, 0.0F, right, 0.0F, right, bottom, 0.0F, bottom}, 0, 4)) {
                                    Bitmap cropped = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(cropped);
                                    // The canvas starts white, so any part of the rectangle the
                                    // warped source does not cover stays white.
                                    canvas.drawColor(-1);
                                    // Flags 3 are ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG, so the
                                    // warped image is smoothed rather than nearest-sampled.
                                    Paint paint = new Paint(3);
                                    // gray, mono and enhance all start by setting saturation to 0.
                                    // Any other filter value draws the warp in full colour with no
                                    // color filter.
                                    if (StringUtils.equal(filter, "gray") || StringUtils.equal(filter, "mono") || StringUtils.equal(filter, "enhance")) {
                                        ColorMatrix colorMatrix = new ColorMatrix();
                                        colorMatrix.setSaturation(0.0F);
                                        if (StringUtils.equal(filter, "enhance") || StringUtils.equal(filter, "mono")) {
                                            float contrast;
                                            if (StringUtils.equal(filter, "mono")) {
                                                contrast = 2.5F;
                                            } else {
                                                contrast = 1.25F;
                                            }
                                            // Each channel becomes c*v + (1 - c)*128, stretching
                                            // contrast around 128. For mono, c = 2.5, so 128 stays
                                            // 128, 100 becomes 58 and 180 becomes 258, which the
                                            // color filter clamps to 255. Enhance uses the milder
                                            // 1.25, and postConcat applies this after
                                            // desaturation.
                                            float offset = (1.0F - contrast) * 128.0F;
                                            colorMatrix.postConcat(new ColorMatrix(new float[]{contrast, 0.0F, 0.0F, 0.0F, offset, 0.0F, contrast, 0.0F,
                                                    0.0F, offset, 0.0F, 0.0F, contrast, 0.0F, offset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F}));
                                        }
                                        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                                    }
                                    // The warp is drawn only once; the enhance and mono steps then
                                    // change the pixels of cropped.
                                    canvas.drawBitmap(source, matrix, paint);
                                    if (StringUtils.equal(filter, "enhance")) {
                                        // Estimate the background brightness per block to even out lighting
                                        int blockSize = Math.max(24, Math.min(outWidth, outHeight) / 16);
                                        int blocksX = (outWidth + blockSize - 1) / blockSize;
                                        int blocksY = (outHeight + blockSize - 1) / blockSize;
                                        int lutLength = blocksX * blocksY * 3;
                                        // blockMax keeps, per block and channel, the brightest
                                        // value seen, at index (blockRow*blocksX + blockColumn)*3
                                        // + channel. Starting at 1 keeps every entry above zero.
                                        int[] blockMax = new int[lutLength];
                                        for (int i = 0; i < lutLength; i++) {
                                            blockMax[i] = 1;
                                        }
                                        int[] pixels = new int[outWidth * outHeight];
                                        // The pixels are read once; the normalising pass rewrites
                                        // this array in place, and the sharpening pass then reads
                                        // it.
                                        cropped.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
                                        for (int y = 0; y < outHeight; y++) {
                                            for (int x = 0; x < outWidth; x++) {
                                                int[] rgb = new int[3];
                                                int pixel = pixels[y * outWidth + x];
                                                rgb[0] = Color.red(pixel);
                                                rgb[1] = Color.green(pixel);
                                                rgb[2] = Color.blue(pixel);
                                                for (int channel = 0; channel < 3; channel++) {
                                                    // Integer division maps a pixel to its block row and
                                                    // column; the last block can be partial because the
                                                    // grid counts round up.
                                                    int rowOffset = y / blockSize * blocksX;
                                                    int lutIndex = (x / blockSize + rowOffset) * 3 + channel;
                                                    blockMax[lutIndex] = Math.max(blockMax[lutIndex], rgb[channel]);
                                                }
                                            }
                                        }
                                        for (int y = 0; y < outHeight; y++) {
                                            for (int x = 0; x < outWidth; x++) {
                                                int[] rgb = new int[3];
                                                double block = blockSize;
                                                // Subtracting 0.5 puts each sample point at block
                                                // centres. Clamping to the grid range makes pixels
                                                // near the edges use the outermost blocks. With
                                                // 93-pixel blocks, x = 140 gives 140/93 - 0.5, about
                                                // 1.005, so x0 = 1 with a fraction of 0.005.
                                                double blockX = MathUtils.clampDouble(x / block - 0.5, 0.0, blocksX - 1);
                                                double blockY = MathUtils.clampDouble(y / block - 0.5, 0.0, blocksY - 1);
                                                int x0 = (int) blockX;
                                                int y0 = (int) blockY;
                                                double fractionX = blockX - x0;
                                                int index = y * outWidth + x;
                                                int pixel = pixels[index];
                                                double fractionY = blockY - y0;
                                                rgb[0] = Color.red(pixel);
                                                rgb[1] = Color.green(pixel);
                                                rgb[2] = Color.blue(pixel);
                                                int[] adjusted = new int[3];
                                                for (int channel = 0; channel < 3; channel++) {
                                                    // The four neighbouring block maxima, at (x0,y0),
                                                    // (x0+1,y0), (x0,y0+1) and (x0+1,y0+1), come from
                                                    // lutValue, which is also given the grid dimensions.
                                                    double topLeft = XidocxModule.lutValue(blockMax, blocksY, blocksX, channel, x0, y0);
                                                    double inverseX = 1.0 - fractionX;
                                                    int x1 = x0 + 1;
                                                    double topRight = XidocxModule.lutValue(blockMax, blocksY, blocksX, channel, x1, y0);
                                                    int y1 = y0 + 1;
                                                    double bottomLeft = XidocxModule.lutValue(blockMax, blocksY, blocksX, channel, x0, y1) * inverseX;
                                                    // Bilinear interpolation of the block background
                                                    double background = (XidocxModule.lutValue(blockMax, blocksY, blocksX, channel, x1, y1) * fractionX + bottomLeft) * fractionY
                                                            + (1.0 - fractionY) * (topRight * fractionX + topLeft * inverseX);
                                                    // Each channel is divided by its local background,
                                                    // floored at 48 so dark areas are not amplified, and
                                                    // scaled to 255. It then gets a 1.08 contrast
                                                    // stretch around 128 and clampInt with bounds 0 and
                                                    // 255. Value 180 on background 200 gives 229.5, then
                                                    // (229.5 - 128)*1.08 + 128, about 237.
                                                    adjusted[channel] = MathUtils.clampInt((int) ((rgb[channel] / Math.max(48.0, background) * 255.0 - 128.0) * 1.08
                                                            + 128.0), 0, 255);
                                                }
                                                pixels[index] = Color.rgb(adjusted[0], adjusted[1], adjusted[2]);
                                            }
                                        }
                                        // Light sharpening against the four neighbours
                                        int[] sharpened = pixels.clone();
                                        // sharpened starts as a copy, so border rows and columns
                                        // keep their normalised values and every neighbour read
                                        // comes from the unsharpened array.
                                        int lastRow = outHeight - 1;
                                        for (int y = 1; y < lastRow; y++) {
                                            int lastColumn = outWidth - 1;
                                            for (int x = 1; x < lastColumn; x++) {
                                                int index = y * outWidth + x;
                                                int[] adjusted = new int[3];
                                                for (int channel = 0; channel < 3; channel++) {
                                                    // Shifts of 16, 8 and 0 pick the red, green and blue
                                                    // bytes out of the packed ARGB int.
                                                    int shift = 16 - channel * 8;
                                                    int center = pixels[index] >> shift & 0xff;
                                                    // The new value is centre + 0.25*(centre - neighbour
                                                    // mean), with the four-neighbour sum integer-divided
                                                    // by 4 first. A centre of 100 with neighbours
                                                    // averaging 120 gives 95, so dark strokes get darker
                                                    // next to light paper.
                                                    adjusted[channel] = MathUtils.clampInt((int) ((center - ((pixels[index - 1] >> shift & 0xff)
                                                            + (pixels[index + 1] >> shift & 0xff) + (pixels[index - outWidth] >> shift & 0xff)
                                                            + (pixels[index + outWidth] >> shift & 0xff)) / 4) * 0.25 + center), 0, 255);
                                                }
                                                sharpened[index] = Color.rgb(adjusted[0], adjusted[1], adjusted[2]);
                                            }
                                        }
                                        cropped.setPixels(sharpened, 0, outWidth, 0, 0, outWidth, outHeight);
                                    }
                                    // After desaturation the red channel equals the gray level.
                                    // Values above 140 become white (-1) and the rest opaque black
                                    // (-16777216, which is 0xFF000000), one row at a time so the
                                    // buffer holds a single row.
                                    if (StringUtils.equal(filter, "mono")) {
                                        int[] row = new int[outWidth];
                                        for (int y = 0; y < outHeight; y++) {
                                            cropped.getPixels(row, 0, outWidth, 0, y, outWidth, 1);
                                            for (int x = 0; x < outWidth; x++) {
                                                row[x] = Color.red(row[x]) > 140 ? -1 : -16777216;
                                            }
                                            cropped.setPixels(row, 0, outWidth, 0, y, outWidth, 1);
                                        }
                                    }
                                    Matrix rotationMatrix = new Matrix();
                                    // Any angle in degrees is accepted. createBitmap with a matrix
                                    // sizes the result to the rotated bounds, so 90 or 270 swaps
                                    // width and height.
                                    rotationMatrix.postRotate(rotation);
                                    Bitmap rotated = Bitmap.createBitmap(cropped, 0, 0, outWidth, outHeight, rotationMatrix, true);
                                    File file = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
                                    FileOutputStream stream = new FileOutputStream(file);
                                    try {
                                        // The quality fraction times 100, truncated, becomes the
                                        // JPEG quality; 0.9 gives 90.
                                        rotated.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100.0), stream);
                                    } catch (Throwable th) {
                                        Closeables.closeFinally(stream, th);
                                        throw th;
                                    }
                                    stream.close();
                                    source.recycle();
                                    // createBitmap may return its input unchanged when there is
                                    // nothing to transform. Recycling rotated only when it is a
                                    // separate object keeps cropped from being recycled twice.
                                    if (rotated != cropped) {
                                        rotated.recycle();
                                    }
                                    cropped.recycle();
                                    return Uri.fromFile(file).toString();
                                }
                                Log.failCheck("Check failed.");
                                return null;
                            }
                            LogUtils.failRequirement("Failed requirement.");
                            return null;
                        }
                        LogUtils.failRequirement("Failed requirement.");
                        return null;
                    }
                    Log.failCheck("No context");
                    return null;
                }
                case 5: {
                    // Flatten curved pages, remove colour and erase marked spots
                    Object[] args = (Object[]) obj;
                    // Arguments in order: image URI, flatten flag, remove-colour flag, and a list
                    // of mark maps to erase.
                    String urlString = (String) args[0];
                    boolean flatten = (Boolean) args[1];
                    boolean removeColor = (Boolean) args[2];
                    List erasedMarks = (List) args[3];
                    XidocxModule module = this.module;
                    // The image is loaded with bound 2400. output is a mutable ARGB copy that
                    // receives the final pixels at the end.
                    Bitmap source = XidocxModule.loadScaledBitmap(urlString, 2400.0);
                    Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
                    int width = output.getWidth();
                    int height = output.getHeight();
                    int[] pixels = new int[width * height];
                    source.getPixels(pixels, 0, width, 0, 0, width, height);
                    // Flattening reads from pixels and writes to result, so rows already moved are
                    // not read again as a source. When flattening is skipped, result is simply the
                    // clone.
                    int[] result = pixels.clone();
                    // Flattening runs only when asked and only on images wider than 16 and taller
                    // than 32 pixels.
                    if (flatten && width > 16 && height > 32) {
                        // maxShift is a thirtieth of the height but at least 4, so 80 for 2400
                        // rows. stripWidth is a twelfth of the width, 150 for 1800 columns, so
                        // neighbouring strips overlap.
                        int maxShift = Math.max(4, height / 30);
                        int stripWidth = Math.max(4, width / 12);
                        // Darkness profile per row for 17 vertical strips
                        double[][] profiles = new double[17][];
                        for (int i = 0; i < 17; i++) {
                            profiles[i] = new double[height];
                        }
                        for (int i = 0; i < 17; i++) {
                            // Strip centres spread evenly from column 0 to width-1; strip 8 of an
                            // 1800-wide image sits at 1799*8/16 = 899.
                            int center = (width - 1) * i / 16;
                            for (int row = 0; row < height; row++) {
                                int half = stripWidth / 2;
                                int column = Math.max(0, center - half);
                                int end = Math.min(width, center + half);
                                for (; column < end; column++) {
                                    int pixel = pixels[row * width + column];
                                    int red = Color.red(pixel);
                                    int redGreen = Color.green(pixel) + red;
                                    int brightness = (Color.blue(pixel) + redGreen) / 3;
                                    // Only pixels with an average brightness below 150 count,
                                    // weighted by darkness: brightness 0 adds 1.0 and 75 adds 0.5.
                                    // Each profile entry therefore measures the ink in one row of
                                    // the strip.
                                    if (brightness < 150) {
                                        double[] profile = profiles[i];
                                        profile[row] = (150 - brightness) / 150.0 + profile[row];
                                    }
                                }
                            }
                        }
                        double[] totals = new double[17];
                        for (int i = 0; i < 17; i++) {
                            double[] profile = profiles[i];
                            double sum = 0.0;
                            for (double value : profile) {
                                sum += value;
                            }
                            totals[i] = sum;
                        }
                        // The reference is the strip with the most ink in total; the strict
                        // comparison keeps the lowest index on ties.
                        IntIterator rangeIterator = RangesKt.until(0, 17).iterator();
                        if (!rangeIterator.hasNext()) {
                            NoElements.fail();
                            return null;
                        }
                        int reference = rangeIterator.nextInt();
                        if (rangeIterator.hasNext()) {
                            double bestTotal = totals[reference];
                            do {
                                int candidate = rangeIterator.nextInt();
                                double total = totals[candidate];
                                if (Double.compare(bestTotal, total) < 0) {
                                    bestTotal = total;
                                    reference = candidate;
                                }
                            } while (rangeIterator.hasNext());
                        }
                        // Vertical offset of each strip that best matches the darkest strip
                        double[] shifts = new double[17];
                        for (int i = 0; i < 17; i++) {
                            // Strips with total ink of 10 or less are skipped, keep a shift of 0,
                            // and are also left out of the fit.
                            if (!(totals[i] <= 10.0)) {
                                double bestScore = Double.NEGATIVE_INFINITY;
                                // Every offset from -maxShift to maxShift is tried, keeping the
                                // one whose shifted profile best correlates with the reference.
                                // Rows run from maxShift to below height-maxShift, so row+shift
                                // always stays between 0 and height-1. The strict test keeps the
                                // smaller shift on ties.
                                for (int shift = -maxShift; shift <= maxShift; shift++) {
                                    int end = height - maxShift;
                                    double score = 0.0;
                                    for (int row = maxShift; row < end; row++) {
                                        score = profiles[reference][row] * profiles[i][row + shift] + score;
                                    }
                                    if (score > bestScore) {
                                        shifts[i] = shift;
                                        bestScore = score;
                                    }
                                }
                            }
                        }
                        // Least-squares quadratic fit of the offsets across the page width
                        double[][] normal = new double[3][];
                        // normal is the 3x4 augmented matrix of the normal equations: the first
                        // three columns sum basis products, and the fourth sums basis times shift.
                        for (int i = 0; i < 3; i++) {
                            normal[i] = new double[4];
                        }
                        for (int i = 0; i < 17; i++) {
                            double total = totals[i];
                            if (!(total <= 10.0)) {
                                // t maps strip index 0 to 16 onto -1 to 1, so centre strip 8 has t
                                // = 0 and the edge strips have t = -1 and 1.
                                double t = i / 16.0 * 2.0 - 1.0;
                                double[] basis = {1.0, t, t * t};
                                for (int r = 0; r < 3; r++) {
                                    for (int c = 0; c < 3; c++) {
                                        double[] normalRow = normal[r];
                                        normalRow[c] = basis[r] * basis[c] + normalRow[c];
                                    }
                                    double[] normalRow = normal[r];
                                    normalRow[3] = basis[r] * shifts[i] + normalRow[3];
                                }
                            }
                        }
                        // Gauss-Jordan elimination without row swaps. A pivot of magnitude 1e-6 or
                        // less is replaced by 1, so the division stays finite when few strips had
                        // enough ink. Afterwards column 3 holds a, b and c of a + b*t + c*t^2.
                        for (int i = 0; i < 3; i++) {
                            double pivot = Math.abs(normal[i][i]) > 1e-06 ? normal[i][i] : 1.0;
                            for (int c = i; c < 4; c++) {
                                normal[i][c] /= pivot;
                            }
                            for (int r = 0; r < 3; r++) {
                                if (r != i) {
                                    double factor = normal[r][i];
                                    for (int c = i; c < 4; c++) {
                                        normal[r][c] -= normal[i][c] * factor;
                                    }
                                }
                            }
                        }
                        for (int column = 0; column < width; column++) {
                            double t = (double) column / (width - 1) * 2.0 - 1.0;
                            // Only b*t + c*t^2 is applied, so the constant term a, a uniform
                            // vertical shift, never moves the page.
                            double linear = normal[1][3] * t;
                            double curve = normal[2][3] * t * t + linear;
                            double limit = maxShift;
                            // The offset is clamped to plus or minus maxShift. With b = 0 and c =
                            // 10, an edge column (t = 1) gets offset 10, so its output row 0 takes
                            // source row 10, while the centre column is unchanged.
                            double offset = MathUtils.clampDouble(curve, -limit, limit);
                            for (int row = 0; row < height; row++) {
                                // The cast truncates toward zero, and source rows outside the
                                // image give white (-1).
                                int sourceRow = (int) (row + offset);
                                result[row * width + column] = sourceRow >= 0 && sourceRow < height ? pixels[sourceRow * width + column] : -1;
                            }
                        }
                    }
                    // Pixels whose channel spread exceeds 45 are candidates. Those with blue no
                    // more than red+25 and red no more than green+30 are kept. The rest become
                    // white if their brightest channel is above 160, else gray max*255/220. So
                    // (200,40,40) turns white, and (30,60,150) turns gray 173.
                    if (removeColor) {
                        // Replace strongly coloured pixels with a brightened gray
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                int index = y * width + x;
                                int pixel = result[index];
                                int red = Color.red(pixel);
                                int green = Color.green(pixel);
                                int blue = Color.blue(pixel);
                                int max = Math.max(red, Math.max(green, blue));
                                if (max - Math.min(red, Math.min(green, blue)) > 45) {
                                    if (blue <= red + 25 && red <= green + 30) {
                                        continue;
                                    }
                                    int gray = 255;
                                    if (max <= 160) {
                                        gray = MathUtils.clampInt((int) (max * 255.0 / 220.0), 0, 255);
                                    }
                                    result[index] = Color.rgb(gray, gray, gray);
                                }
                            }
                        }
                    }
                    // Each mark gives relative x and y in 0 to 1 and an optional relative radius.
                    // The default radius is 0.0222 of the shorter side, at least 2 pixels, about
                    // 40 for an 1800x2400 image. A missing x or y defaults to -1, so that mark is
                    // skipped.
                    for (Map mark : (List<Map>) erasedMarks) {
                        Double radiusValue = (Double) mark.get("radius");
                        int radius = Math.max(2,
                                (int) ((radiusValue != null ? radiusValue.doubleValue() : 0.022222222222222223) * Math.min(width, height)));
                        Double xValue = (Double) mark.get("x");
                        double x = xValue != null ? xValue : -1.0;
                        Double yValue = (Double) mark.get("y");
                        double y = yValue != null ? yValue : -1.0;
                        if (0.0 <= x && x <= 1.0 && 0.0 <= y && y <= 1.0) {
                            int lastColumn = width - 1;
                            // Centres are scaled by width-1 and height-1, so 1.0 lands on the last
                            // column or row rather than past it.
                            int centerX = (int) (x * lastColumn);
                            int lastRow = height - 1;
                            int centerY = (int) (y * lastRow);
                            for (int row = Math.max(0, centerY - radius); row <= Math.min(lastRow, centerY + radius); row++) {
                                for (int column = Math.max(0, centerX - radius); column <= Math.min(lastColumn, centerX + radius); column++) {
                                    int dx = column - centerX;
                                    int dy = row - centerY;
                                    // Pixels inside the circle, including its edge, are set to
                                    // white, within the rows and columns clamped to the image.
                                    if (dy * dy + dx * dx <= radius * radius) {
                                        result[row * width + column] = -1;
                                    }
                                }
                            }
                        }
                    }
                    // Erasing runs after flattening and colour removal, so erased spots stay white
                    // in the saved image.
                    output.setPixels(result, 0, width, 0, 0, width, height);
                    Context context = module.getAppContext().getReactContext();
                    if (context != null) {
                        File file = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
                        FileOutputStream stream = new FileOutputStream(file);
                        try {
                            // This branch always writes at JPEG quality 95.
                            output.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                        } catch (Throwable th) {
                            Closeables.closeFinally(stream, th);
                            throw th;
                        }
                        stream.close();
                        source.recycle();
                        output.recycle();
                        return Uri.fromFile(file).toString();
                    }
                    Log.failCheck("No context");
                    return null;
                }
                case 6: {
                    // Build an A4 PDF from images with a text layer per page
                    Object[] args = (Object[]) obj;
                    Object first = args[0];
                    List texts = (List) args[1];
                    List paths = (List) first;
                    // The request needs 1 to 30 image paths and a text list of the same length;
                    // text i is drawn on page i.
                    if (!paths.isEmpty() && paths.size() <= 30 && paths.size() == texts.size()) {
                        Context context = this.module.getAppContext().getReactContext();
                        if (context != null) {
                            PdfDocument pdfDocument = new PdfDocument();
                            try {
                                Iterator iterator = paths.iterator();
                                int index = 0;
                                while (iterator.hasNext()) {
                                    Object item = iterator.next();
                                    // pageNumber is 1-based for PageInfo. The index < 0 test
                                    // catches the counter overflowing int.
                                    int pageNumber = index + 1;
                                    if (index < 0) {
                                        CollectionsKt.throwIndexOverflow();
                                        throw null;
                                    }
                                    String path = (String) item;
                                    // 595x842 points is A4 at 72 points per inch.
                                    PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595,
                                            842, pageNumber).create());
                                    // Each image is decoded at full size. A file that fails to
                                    // decode throws IllegalArgumentException, which ends the whole
                                    // PDF, and the finally still closes the document.
                                    Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(path).getPath());
                                    if (bitmap == null) {
                                        throw new IllegalArgumentException("Invalid image");
                                    }
                                    // The image fits inside the page, keeping its aspect ratio,
                                    // and is centred. 1000x2000 gives scale min(0.595, 0.421) =
                                    // 0.421, so 421x842 spans x of about 87 to 508. Paint flag 2
                                    // is FILTER_BITMAP_FLAG for smooth scaling.
                                    float scale = Math.min(595.0F / bitmap.getWidth(), 842.0F / bitmap.getHeight());
                                    float scaledWidth = bitmap.getWidth() * scale;
                                    float scaledHeight = bitmap.getHeight() * scale;
                                    page.getCanvas()
                                            .drawBitmap(bitmap, (android.graphics.Rect) null,
                                            new RectF((595.0F - scaledWidth) / 2.0F, (842.0F - scaledHeight) / 2.0F,
                                            (595.0F + scaledWidth) / 2.0F, (842.0F + scaledHeight) / 2.0F), new Paint(2));
                                    // Text is drawn fully transparent over the image
                                    Paint paint = new Paint();
                                    paint.setTextSize(8.0F);
                                    paint.setColor(0);
                                    Iterator lines = StringsKt.lines((CharSequence) texts.get(index)).iterator();
                                    int line = 0;
                                    while (lines.hasNext()) {
                                        Object text = lines.next();
                                        int nextLine = line + 1;
                                        if (line < 0) {
                                            CollectionsKt.throwIndexOverflow();
                                            throw null;
                                        }
                                        page.getCanvas().drawText((String) text, 18.0F, line * 10.0F + 18.0F, paint);
                                        line = nextLine;
                                    }
                                    // PdfDocument allows one open page at a time, so finishPage
                                    // must come before the next startPage.
                                    pdfDocument.finishPage(page);
                                    bitmap.recycle();
                                    index = pageNumber;
                                }
                                // The file is written only after every page is finished; the
                                // finally closes pdfDocument whether writing succeeds or throws.
                                File file = new File(context.getCacheDir(), UUID.randomUUID() + ".pdf");
                                FileOutputStream stream = new FileOutputStream(file);
                                try {
                                    pdfDocument.writeTo(stream);
                                } catch (Throwable th) {
                                    Closeables.closeFinally(stream, th);
                                    throw th;
                                }
                                stream.close();
                                return Uri.fromFile(file).toString();
                            } finally {
                                pdfDocument.close();
                            }
                        }
                        Log.failCheck("No context");
                    } else {
                        LogUtils.failRequirement("Failed requirement.");
                    }
                    return null;
                }
                case 7: {
                    // Start downloading a verified app update
                    Object[] args = (Object[]) obj;
                    Object first = args[0];
                    Object second = args[1];
                    // Arguments in order: download URL, expected SHA-256 hex digest, and version
                    // code of the update.
                    int versionCode = ((Number) args[2]).intValue();
                    String sha256 = (String) second;
                    String url = (String) first;
                    ReactApplicationContext context = this.module.getAppContext().getReactContext();
                    if (context != null) {
                        // The UpdateManager's preferences hold the pending download's id, hash and
                        // version; the default branch reads "id" from the same preferences when an
                        // install fails.
                        UpdateManager updateManager = new UpdateManager(context);
                        synchronized (updateManager) {
                            Uri uri = Uri.parse(url);
                            String path = uri.getPath();
                            // The URL must use https, the one fixed host and the default port,
                            // with no user info, query or fragment. Its path must start with
                            // /releases/ and end with .apk, both case-sensitive. Any mismatch
                            // throws before an earlier download is touched.
                            if (!StringUtils.equal(uri.getScheme(), "https") || !StringUtils.equal(uri.getHost(), "downloads.example")
                                    || uri.getPort() != -1 || uri.getUserInfo() != null
                                    || path == null || !StringsKt.startsWith(path, "/releases/", false)
                                    || !StringsKt.endsWith(path, ".apk", false)
                                    || uri.getQuery() != null || uri.getFragment() != null) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // The digest must be exactly 64 lowercase hex characters; uppercase
                            // hex is rejected.
                            if (!Pattern.matches("[a-f0-9]{64}", sha256)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            PackageInfo packageInfo = context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0);
                            long version = versionCode;
                            // The offered version must be strictly higher than the installed
                            // version code, so the same or an older version is refused.
                            if (version <= PackageInfoCompat.getLongVersionCode(packageInfo)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Any earlier download recorded under "id" is removed from
                            // DownloadManager and the update file is deleted, so at most one
                            // pending update is recorded.
                            long previousId = updateManager.preferences.getLong("id", -1L);
                            if (previousId != -1L) {
                                updateManager.getDownloadManager().remove(previousId);
                            }
                            updateManager.getUpdateFile().delete();
                            // The APK goes to the app's external files Downloads directory under a
                            // fixed name. Visibility 0 is VISIBILITY_VISIBLE, which shows a
                            // progress notification while the download runs.
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle("xidocx 更新 / Update")
                                    .setDescription("下载完成后返回 xidocx 安装 / Return to xidocx to install")
                                    .setMimeType("application/vnd.android.package-archive")
                                    .setNotificationVisibility(0)
                                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                                    "xidocx-update.apk");
                            long enqueue = updateManager.getDownloadManager().enqueue(request);
                            // clear() drops every older key before the new id, hash and version
                            // are written together. commit() writes synchronously, so the record
                            // exists once this branch returns Unit.
                            updateManager.preferences.edit().clear().putLong("id", enqueue).putString("sha256", sha256)
                                    .putLong("version", version).commit();
                        }
                        return Unit.INSTANCE;
                    }
                    Log.failCheck("No context");
                    return null;
                }
                case 8: {
                    // Render every page of a PDF to a JPEG
                    Object[] args = (Object[]) obj;
                    String urlString = (String) args[0];
                    Context context = this.module.getAppContext().getReactContext();
                    if (context != null) {
                        // The PDF is opened read-only from the URI's path; the descriptor is
                        // closed last, after the renderer.
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(Objects.requireNonNull(Uri.parse(urlString)
                                .getPath())), ParcelFileDescriptor.MODE_READ_ONLY);
                        ArrayList pageUris = new ArrayList<>();
                        try {
                            PdfRenderer renderer = new PdfRenderer(descriptor);
                            try {
                                int checkedCount = renderer.getPageCount();
                                // Documents with 1 to 30 pages are accepted; zero pages or 31 and
                                // more are rejected before rendering.
                                if (1 > checkedCount || checkedCount >= 31) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                int pageCount = renderer.getPageCount();
                                for (int i = 0; i < pageCount; i++) {
                                    PdfRenderer.Page page = renderer.openPage(i);
                                    try {
                                        // The scale is min(2, 2000 / longer side). An A4 page of
                                        // 595x842 renders at 2x, giving 1190x1684, while a
                                        // 1190x1684 page gets about 1.19 and roughly 1413x2000.
                                        double scale = Math.min(2.0, 2000.0 / Math.max(page.getWidth(), page.getHeight()));
                                        Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * scale),
                                                (int) (page.getHeight() * scale), Bitmap.Config.ARGB_8888);
                                        // Pages are rendered onto a white fill, so areas the page
                                        // leaves unpainted come out white.
                                        bitmap.eraseColor(-1);
                                        // Mode 2 is RENDER_MODE_FOR_PRINT. The null clip and
                                        // matrix scale the page to fill the whole bitmap.
                                        page.render(bitmap, (android.graphics.Rect) null, (Matrix) null, 2);
                                        File file = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
                                        FileOutputStream stream = new FileOutputStream(file);
                                        try {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                                        } catch (Throwable th) {
                                            Closeables.closeFinally(stream, th);
                                            throw th;
                                        }
                                        stream.close();
                                        bitmap.recycle();
                                        String pageUri = Uri.fromFile(file).toString();
                                        // URIs are appended in page order, so the returned list's
                                        // index matches the page index.
                                        pageUris.add(pageUri);
                                    } catch (Throwable th) {
                                        Closeables.closeFinally(page, th);
                                        throw th;
                                    }
                                    // PdfRenderer allows only one open page, so each page is
                                    // closed before the next openPage.
                                    Closeables.closeFinally(page, null);
                                }
                            } catch (Throwable th) {
                                Closeables.closeFinally(renderer, th);
                                throw th;
                            }
                            Closeables.closeFinally(renderer, null);
                        } catch (Throwable th) {
                            Closeables.closeFinally(descriptor, th);
                            throw th;
                        }
                        // Resources close innermost first, page then renderer then descriptor, on
                        // both the success and failure paths.
                        Closeables.closeFinally(descriptor, null);
                        return pageUris;
                    }
                    Log.failCheck("No context");
                    return null;
                }
                case 9: {
                    // Installed version code
                    Context context = this.module.getAppContext().getReactContext();
                    if (context != null) {
                        // Returns the installed long version code as a double.
                        return (double) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
                    }
                    Log.failCheck("No context");
                    return null;
                }
                default: {
                    // Install a downloaded update
                    ReactApplicationContext context = this.module.getAppContext().getReactContext();
                    if (context != null) {
                        UpdateManager updateManager = new UpdateManager(context);
                        // Any action code outside 0 to 9 lands here. installDownloaded is given
                        // the current activity together with the stored download state.
                        Activity activity = this.module.getAppContext().getCurrentActivity();
                        Object status;
                        synchronized (updateManager) {
                            try {
                                status = updateManager.installDownloaded(activity);
                            } catch (Exception e) {
                                // On any Exception the download recorded under "id" goes to
                                // discardDownload, and the branch returns the status "failed"
                                // instead of throwing.
                                updateManager.discardDownload(updateManager.preferences.getLong("id", -1L));
                                status = "failed";
                            }
                        }
                        return status;
                    }
                    Log.failCheck("No context");
                    return null;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves invoke unchanged through sneakyThrow;
            // "throw" on the call only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler allows throwing a
     * checked exception undeclared. Because of erasure the cast does nothing at run time, and the
     * original throwable propagates with its type and stack trace intact.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
