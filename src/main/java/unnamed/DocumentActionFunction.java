/*
 * Implements several native actions of a document module as one two-argument function, where the
 * kind field picks the branch. Each branch reads its arguments from an Object array and settles or
 * hands on the Promise passed as the second argument. Kind 0 shares local files through a chooser,
 * kind 1 finds a document's four corners in a photo with OpenCV, and kind 2 renders PDF pages to
 * JPEG files in the cache. Kind 3 runs two OCR providers on one image, and kind 4 and every other
 * kind post a dialog or an option list to the current activity's UI thread. Context and activity
 * are read from the module at call time.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import expo.modules.kotlin.Promise;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class DocumentActionFunction implements Function2 {
    /**
     * Selects the branch of invoke: values 0 to 4 have their own cases, and any other value runs
     * the option-list branch.
     */
    public final int kind;
    /**
     * Supplies the React context and current activity, which are read again on each call rather
     * than kept.
     */
    public final XidocxModule module;

    public DocumentActionFunction(final XidocxModule module, final int kind) {
        this.kind = kind;
        this.module = module;
    }

    /**
     * Returns Unit once an action has started, or null when a requirement or context check fails
     * and that call returns. Kinds 0 to 2 resolve the promise before returning, while kinds 3 and
     * up pass it on to a callback or UI action.
     */
    @Override
    public final Object invoke(Object object1, Object object2) {
        final int condition = this.kind;
        switch (condition) {
            case 0: {
                Object[] array = (Object[]) object1;
                Promise promise = (Promise) object2;
                final List<String> imagePaths = (List) array[0];

                // An empty list is rejected before anything is shared, so uris.get(0) below always
                // has an element.
                if (imagePaths.isEmpty()) {
                    LogUtils.failRequirement("Failed requirement.");
                    return null;
                }

                final Context context = this.module.getAppContext().getReactContext();

                // Sharing needs the React context for FileProvider and startActivity, so a null
                // context ends the call.
                if (context == null) {
                    Log.failCheck("No context");
                    return null;
                }

                // The capacity equals the path count. Each path must be a file: URI naming an
                // existing regular file, and the first one that fails aborts the whole share, so
                // no partial list is sent.
                final List imageUris = new ArrayList(CollectionsKt.collectionSizeOrDefault(imagePaths, 10));
                final Iterator iterator = imagePaths.iterator();

                while (iterator.hasNext()) {
                    final String pathString = (String) iterator.next();
                    final Uri pathUri = Uri.parse(pathString);
                    // 检查 URI scheme 是否为 file
                    if (!StringUtils.equal(pathUri.getScheme(), "file")) {
                        LogUtils.failRequirement("Failed requirement.");
                        return null;
                    }

                    final File file = new File(Objects.requireNonNull(pathUri.getPath()));

                    if (!file.isFile()) {
                        LogUtils.failRequirement("Failed requirement.");
                        return null;
                    }

                    // 使用 FileProvider 获取安全的 Uri
                    final Uri safeUri = FileProvider.getUriForFile(context, context.getPackageName() + ".SharingFileProvider", file);

                    imageUris.add(safeUri);
                }

                // putParcelableArrayListExtra needs an ArrayList, hence the copy.
                final ArrayList uris = new ArrayList(imageUris);

                final String mimeType;

                if (!allEndWith(imagePaths, ".jpg")) {
                    if (!allEndWith(imagePaths, ".pdf")) {
                        if (!allEndWith(imagePaths, ".docx")) {
                            mimeType = "*/*";
                        } else {
                            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        }
                    } else {
                        mimeType = "application/pdf";
                    }
                } else {
                    mimeType = "image/jpeg";
                }

                // 创建分享 Intent
                final Intent intent;

                // One file uses SEND with a single stream extra, and two or more use SEND_MULTIPLE
                // with a list extra, which is the form each action expects.
                if (uris.size() == 1) {
                    intent = new Intent("android.intent.action.SEND");
                } else {
                    intent = new Intent("android.intent.action.SEND_MULTIPLE");
                }

                intent.setType(mimeType);

                if (uris.size() == 1) {
                    intent.putExtra("android.intent.extra.STREAM", (Parcelable) uris.get(0));
                } else {
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                }

                // 创建 ClipData
                final ClipData clipData = ClipData.newUri(
                        context.getContentResolver(),
                        "Documents",  // 标签名
                        (Uri) uris.get(0)  // 第一个 Uri
                );

                // 添加剩余的 Uri
                final Iterator iterator2 = CollectionsKt.drop(uris, 1).iterator();

                // The first uri is already in the clip, so the loop adds the rest in order and the
                // clip lists every shared uri exactly once.
                while (iterator2.hasNext()) {
                    final Uri uri = (Uri) iterator2.next();
                    clipData.addItem(new ClipData.Item(uri));
                }

                // 设置 ClipData 并添加临时读取权限
                intent.setClipData(clipData);
                // The value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION.
                intent.addFlags(1);

                // 启动分享
                final Intent chooserIntent = Intent.createChooser(intent, "Share");
                // The value 268435456 is FLAG_ACTIVITY_NEW_TASK. Android requires it when an
                // activity is started from a context that is not an Activity, such as the React
                // application context here.
                chooserIntent.addFlags(268435456);
                context.startActivity(chooserIntent);
                // The promise resolves as soon as the chooser is launched, not when the user picks
                // a target or the share completes.
                promise.resolve(null);
                final Unit result = Unit.INSTANCE;
                return result;
            }

            case 1: {
                Object[] args = (Object[]) object1;
                Promise promise2 = (Promise) object2;
                final String imagePath = (String) args[0];

                // OpenCV's native code must be loaded before any Mat is created below.
                if (!OpenCVLoader.initLocal()) {
                    Log.failCheck("Unable to initialize local document detector");
                    return null;
                }

                // The bitmap is loaded with a 900.0 scale argument. Detection, the area threshold
                // and the final normalization all use this bitmap's size, not the file's.
                final Bitmap uriBmp = XidocxModule.loadScaledBitmap(imagePath, 900.0);
                // These Mats and the contour list are created outside the try so the finally block
                // can release them whichever step fails.
                final Mat uriMat = new Mat();
                final Mat gray = new Mat();
                final Mat edges = new Mat();
                final Mat hierarchy = new Mat();
                final ArrayList contours = new ArrayList();

                try {
                    // 将位图转换为Mat对象
                    Utils.bitmapToMat(uriBmp, uriMat);

                    // 预处理图像
                    Imgproc.cvtColor(uriMat, gray, Imgproc.COLOR_RGBA2GRAY);

                    // A 5x5 blur with sigma 0, which OpenCV derives from the kernel size, smooths
                    // noise so that Canny with thresholds 75 and 200 keeps mostly strong
                    // boundaries.
                    Imgproc.GaussianBlur(
                            gray,
                            gray,
                            new Size(5.0, 5.0),
                            0.0);

                    Imgproc.Canny(gray, edges, 75.0, 200.0);

                    // Dilating the edges with a 3x3 rectangle thickens them by one pixel on each
                    // side. This joins small breaks in the page outline so findContours can return
                    // it as a single contour.
                    final Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3.0, 3.0));

                    try {
                        Imgproc.dilate(edges, edges, kernel);
                    } finally {
                        kernel.release();
                    }

                    // 寻找轮廓
                    Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                    // 找到最大的轮廓，面积至少为图像的 10%
                    double maxArea = (double) (uriBmp.getWidth() * uriBmp.getHeight()) * 0.1;
                    // maxArea starts at 10% of the bitmap area and rises with each accepted quad,
                    // so only a strictly larger quad can replace the current best. With a 900x600
                    // bitmap, the first quad must exceed 54000 square pixels.
                    List bestCorners = null;

                    for (Object item : contours) {
                        final MatOfPoint contour = (MatOfPoint) item;
                        final Point[] contourPoints = contour.toArray();

                        // 轮廓近似
                        final MatOfPoint2f contourFloat = new MatOfPoint2f(Arrays.copyOf(contourPoints, contourPoints.length));
                        final MatOfPoint2f approx = new MatOfPoint2f();

                        try {
                            // approxPolyDP needs float points, hence the MatOfPoint2f copy. The
                            // tolerance is 2% of the closed perimeter, so a 2000 px outline may
                            // deviate by 40 px, which folds a slightly bent page edge into one
                            // side.
                            final double peri = Imgproc.arcLength(contourFloat, true);
                            final double epsilon = peri * 0.02;

                            Imgproc.approxPolyDP(contourFloat, approx, epsilon, true);

                            final Point[] pts = approx.toArray();
                            // Area and convexity are measured on an integer copy of the simplified
                            // polygon.
                            final MatOfPoint contour2 = new MatOfPoint(Arrays.copyOf(pts, pts.length));

                            try {
                                final double area = Imgproc.contourArea(contour2);

                                // 如果近似轮廓有4个点且面积更大，假设它是文档的四个角
                                if (pts.length == 4 && area > maxArea && Imgproc.isContourConvex(contour2)) {
                                    // A candidate must have exactly four vertices, be strictly
                                    // larger than maxArea and be convex. A later contour of equal
                                    // area does not replace an earlier one.
                                    bestCorners = CollectionsKt.listOf(pts);
                                    maxArea = area;
                                }
                            } finally {
                                // Temporary Mats are released per contour in these finally blocks,
                                // so native memory does not grow with the contour count.
                                contour2.release();
                            }
                        } finally {
                            contourFloat.release();
                            approx.release();
                        }
                    }

                    final List corners;

                    // With no qualifying quad, the whole bitmap frame is returned clockwise from
                    // the top-left, which normalizes to (0,0), (1,0), (1,1) and (0,1).
                    if (bestCorners == null) {
                        corners = CollectionsKt.listOf(new Point[]{
                                new Point((double) 0.0F, (double) 0.0F),
                                new Point((double) uriBmp.getWidth(), (double) 0.0F),
                                new Point((double) uriBmp.getWidth(), (double) uriBmp.getHeight()),
                                new Point((double) 0.0F, (double) uriBmp.getHeight())
                        });
                    } else {
                        final List corners2 = bestCorners;
                        // The corners are ordered top-left, top-right, bottom-right, bottom-left
                        // by the extremes of x+y and x-y. For example, (10,10), (100,12), (98,120)
                        // and (8,118) have sums 20, 112, 218, 126 and differences 0, 88, -22,
                        // -110, so they keep that order. Because the compares are strict, a tie
                        // keeps the first point met.
                        final Point[] orderedCorners = new Point[4];

                        // topLeft - x + y 最小
                        Iterator iterator3 = ((Iterable) corners2).iterator();

                        if (!iterator3.hasNext()) {
                            throw new NoSuchElementException();
                        }

                        Point minValue = (Point) iterator3.next();

                        while (iterator3.hasNext()) {
                            final Point it = (Point) iterator3.next();
                            final double minValueItArg, tempMin;
                            minValueItArg = it.x + it.y;
                            tempMin = minValue.x + minValue.y;

                            if (Double.compare(tempMin, minValueItArg) > 0) {
                                minValue = it;
                            }
                        }

                        orderedCorners[0] = minValue;

                        // topRight - x - y 最大
                        iterator3 = ((Iterable) corners2).iterator();

                        if (!iterator3.hasNext()) {
                            throw new NoSuchElementException();
                        }

                        minValue = (Point) iterator3.next();

                        while (iterator3.hasNext()) {
                            final Point it = (Point) iterator3.next();
                            final double minValueItArg, tempMin;
                            minValueItArg = it.x - it.y;
                            tempMin = minValue.x - minValue.y;

                            if (Double.compare(tempMin, minValueItArg) < 0) {
                                minValue = it;
                            }
                        }

                        orderedCorners[1] = minValue;

                        // bottomRight - x + y 最大
                        iterator3 = ((Iterable) corners2).iterator();

                        if (!iterator3.hasNext()) {
                            throw new NoSuchElementException();
                        }

                        minValue = (Point) iterator3.next();

                        while (iterator3.hasNext()) {
                            final Point it = (Point) iterator3.next();
                            final double minValueItArg, tempMin;
                            minValueItArg = it.x + it.y;
                            tempMin = minValue.x + minValue.y;

                            if (Double.compare(tempMin, minValueItArg) < 0) {
                                minValue = it;
                            }
                        }

                        orderedCorners[2] = minValue;

                        // bottomLeft - x - y 最小
                        iterator3 = ((Iterable) corners2).iterator();

                        if (!iterator3.hasNext()) {
                            throw new NoSuchElementException();
                        }

                        minValue = (Point) iterator3.next();

                        while (iterator3.hasNext()) {
                            final Point it = (Point) iterator3.next();
                            final double minValueItArg, tempMin;
                            minValueItArg = it.x - it.y;
                            tempMin = minValue.x - minValue.y;

                            if (Double.compare(tempMin, minValueItArg) > 0) {
                                minValue = it;
                            }
                        }

                        orderedCorners[3] = minValue;
                        corners = CollectionsKt.listOf(orderedCorners);
                    }

                    // Each corner becomes a map whose x and y are divided by the bitmap width and
                    // height and clamped to [0, 1]. For example, x = 450 on a 900-wide bitmap
                    // gives 0.5, and a frame corner at the full width gives exactly 1.0.
                    final List normalizedCorners = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(corners, 10));
                    final Iterator iterator4 = corners.iterator();

                    while (iterator4.hasNext()) {
                        final Point corner = (Point) iterator4.next();
                        normalizedCorners.add(MapsKt.mapOf(
                                new Pair[]{
                                        new Pair(
                                                "x",
                                                MathUtils.clampDouble(corner.x / uriBmp.getWidth(), 0.0, 1.0)),
                                        new Pair(
                                                "y",
                                                MathUtils.clampDouble(corner.y / uriBmp.getHeight(), 0.0, 1.0))
                                }
                        ));
                    }
                    promise2.resolve(normalizedCorners);
                } finally {
                    // 确保资源释放
                    uriMat.release();
                    // Runs on success and on any exception, releasing the native buffers of every
                    // Mat and of each contour findContours produced.
                    gray.release();
                    edges.release();
                    hierarchy.release();
                    Iterator iterator5 = contours.iterator();

                    while (iterator5.hasNext()) {
                        final MatOfPoint contour = (MatOfPoint) iterator5.next();
                        contour.release();
                    }

                    // Recycling comes last, after every read of the bitmap's width and height
                    // above.
                    uriBmp.recycle();
                }

                return Unit.INSTANCE;
            }
            case 2: {
                Object[] array2 = (Object[]) object1;
                Promise promise3 = (Promise) object2;
                String uri = (String) array2[0];

                Context context = this.module.getAppContext().getReactContext();
                if (context != null) {
                    // 解析 PDF 文件 URI
                    Uri pdfUri = Uri.parse(uri);
                    // Only the URI's path is used, so a file: URI and a bare path both name the
                    // file. requireNonNull throws if there is no path.
                    String pdfPath = pdfUri.getPath();
                    File pdfFile = new File(Objects.requireNonNull(pdfPath));

                    try {
                        // 打开 PDF 文件，结束时关闭 renderer 和文件描述符
                        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                             PdfRenderer renderer = new PdfRenderer(pfd)) {
                            ArrayList<String> resultUris = new ArrayList<>();

                            // 提取每一页并保存为图片
                            final int count = renderer.getPageCount();
                            // Only documents of 1 to 30 pages are rendered. Otherwise
                            // IllegalArgumentException is thrown after try-with-resources closes
                            // the renderer and descriptor, and it propagates out of invoke because
                            // the catch below takes only IOException.
                            if (1 <= count && count < 31) {
                                final int pageCount = renderer.getPageCount();
                                for (int i = 0; i < pageCount; ++i) {
                                    // 获取每一页，处理完后关闭
                                    try (PdfRenderer.Page page = renderer.openPage(i)) {

                                        // 自适应缩放倍数：使长边适配最大2000像素
                                        final int longSideTarget = 2000;
                                        // The scale makes the long side 2000 px but never exceeds
                                        // 2x. A 612x792 page gives min(2, 2.53) = 2 and a
                                        // 1224x1584 bitmap, while a 1500x2400 page gives 0.833 and
                                        // a 1250x2000 bitmap.
                                        final double scaleRate = Math.min(2.0,
                                                (double) longSideTarget / (double) Math.max(page.getWidth(), page.getHeight())
                                        );

                                        Bitmap bitmap = Bitmap.createBitmap(
                                                (int) (page.getWidth() * scaleRate),
                                                (int) (page.getHeight() * scaleRate),
                                                Bitmap.Config.ARGB_8888
                                        );
                                        // The page is rendered over this white fill, which stays
                                        // as the background wherever the page draws nothing, since
                                        // JPEG keeps no alpha.
                                        bitmap.eraseColor(Color.WHITE);

                                        // 渲染 PDF 页面到 bitmap
                                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                                        // 保存 bitmap 为图片文件
                                        File imageFile = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
                                        // Each page gets a random UUID name in the cache
                                        // directory, so names from separate calls do not clash.
                                        // The stream is closed before the bitmap is recycled.
                                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                        }
                                        bitmap.recycle();
                                        // 添加图片文件的 URI 到结果列表
                                        resultUris.add(Uri.fromFile(imageFile).toString());
                                    }
                                }
                                // Resolves with one file: URI string per page, in page order.
                                promise3.resolve(resultUris);
                            } else {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                    } catch (IOException e) {
                        // An IOException from opening the file, building the renderer or writing a
                        // JPEG is rethrown unchanged. The throw keyword only satisfies the
                        // compiler, since sneakyThrow itself throws.
                        throw DocumentActionFunction.<RuntimeException>sneakyThrow(e);
                    }

                    Unit unitResult = Unit.INSTANCE;
                    return unitResult;
                } else {
                    Log.failCheck("No context");
                    return null;
                }
            }
            case 3: {
                Object[] array3 = (Object[]) object1;
                Promise ocrPromise = (Promise) object2;
                String imagePath2 = (String) array3[0];

                try {
                    ReactApplicationContext reactAppContext = this.module.getAppContext().getReactContext();
                    if(reactAppContext == null){
                        throw new IllegalStateException("No native context");
                    }

                    // Both recognition tasks are created from the same ImageSource before anything
                    // waits on them.
                    ImageSource imageSource = ImageSource.of(reactAppContext, Uri.parse(imagePath2));
                    Provider primaryOcrProvider = Providers.of(new PrimaryEngine());
                    Provider fallbackOcrProvider = Providers.of(FallbackEngineFactory.DEFAULT);

                    RecognitionTask primaryOcrTask = primaryOcrProvider.recognize(imageSource);
                    RecognitionTask fallbackOcrTask = fallbackOcrProvider.recognize(imageSource);

                    List ocrTasks = CollectionsKt.listOf(new RecognitionTask[]{primaryOcrTask, fallbackOcrTask});

                    // OcrCallback receives both tasks, the promise and both providers once
                    // Tasks.all reports success. The promise is not resolved in this branch.
                    Tasks.all(ocrTasks).onSuccess(new OcrCallback(ocrTasks, ocrPromise, primaryOcrProvider, fallbackOcrProvider));

                } catch (Exception e) {
                    // Only exceptions thrown while building the source, providers or tasks reach
                    // this catch. The rejection carries the code OCR_FAILED and no cause.
                    ocrPromise.reject("OCR_FAILED", "设备 OCR 失败，请检查图片", (Throwable) null);
                }

                return Unit.INSTANCE;
            }
            case 4: {
                Object[] array5 = (Object[]) object1;
                Promise promise5 = (Promise) object2;
                // The arguments are title, message, the text field's placeholder and its value, in
                // that order.
                String title = (String) array5[0];
                String message = (String) array5[1];
                String placeholder = (String) array5[2];
                String value = (String) array5[3];

                Object dialogResult = null;
                // The dialog needs an Activity and must be built on its UI thread, so the work is
                // posted with runOnUiThread.
                Activity currentActivity = this.module.getAppContext().getCurrentActivity();
                if (currentActivity != null) {
                    // The work is posted to the UI thread. ActivityAction takes title, placeholder,
                    // value and message, which differs from the argument order.
                    currentActivity.runOnUiThread(new ActivityAction(currentActivity, title, placeholder, value, message, promise5));
                    dialogResult = Unit.INSTANCE;
                } else {
                    Log.failCheck("No activity");
                }

                // Null is returned only when there is no activity and failCheck returns.
                return dialogResult;
            }
            default: {
                Object[] args5 = (Object[]) object1;
                Promise promise4 = (Promise) object2;
                String title5 = (String) args5[0];
                // The arguments are title, the option labels and the cancel button's index.
                List options = (List) args5[1];
                // The value is read through Number so any boxed numeric type is accepted. A
                // fractional value is truncated, so 2.0 gives 2.
                int cancelButtonIndex = ((Number) args5[2]).intValue();

                Object sheetResult = null;
                // 获取当前 Activity
                Activity activity5 = this.module.getAppContext().getCurrentActivity();
                if (activity5 != null) {
                    // Posted to the UI thread as in kind 4, with the promise handed to
                    // ActivityListAction.
                    activity5.runOnUiThread(new ActivityListAction(options, activity5, title5, cancelButtonIndex, promise4));
                    sheetResult = Unit.INSTANCE;
                } else {
                    Log.failCheck("No activity");
                }

                return sheetResult;
            }
        }
    }

    // True when every path ends with the suffix, ignoring case; an empty list counts as a match.
    private static boolean allEndWith(final List<String> paths, final String suffix) {
        // A mixed list stops at the first path that lacks the suffix.
        for (String path : paths) {
            if (!StringsKt.endsWith(path, suffix, true)) {
                return false;
            }
        }
        return true;
    }

    // Rethrows a checked exception unchanged, since invoke cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the checked exception leaves as
        // itself without wrapping.
        throw (T) thrown;
    }
}
