/*
 * Exposes a set of JavaScript async functions under one native module name, with geometry and
 * image-loading helpers in the companion. Each function packs its arguments, in declared order,
 * into an untyped array and passes it to a DocumentTask or DocumentActionFunction built with a
 * numeric selector. Functions that declare a Promise hand it on with the array, so their result
 * comes back through that promise rather than as a return value. The module-creation hook runs the
 * crash handler's last-run check.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class XidocxModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("XidocxNative")

        AsyncFunction("appVersionCode") {
            DocumentTask(this@XidocxModule, 9).invoke(arrayOf<Any?>())
        }

        AsyncFunction("startAppUpdate") { updateUrl: String, sha256: String, versionCode: Int ->
            appContext.currentActivity ?: return@AsyncFunction
            DocumentTask(this@XidocxModule, 7).invoke(arrayOf<Any?>(updateUrl, sha256, versionCode))
        }

        AsyncFunction("resumeAppUpdate") {
            DocumentTask(this@XidocxModule, 10).invoke(arrayOf<Any?>())
        }

        AsyncFunction("pdfImages") { pdfUri: String ->
            DocumentTask(this@XidocxModule, 8).invoke(arrayOf<Any?>(pdfUri))
        }

        AsyncFunction("protectPdf") { pdfUri: String, password: String ->
            DocumentTask(this@XidocxModule, 0).invoke(arrayOf<Any?>(pdfUri, password))
        }

        AsyncFunction("joinImages") { imageUris: List<String>, quality: Double ->
            DocumentTask(this@XidocxModule, 1).invoke(arrayOf<Any?>(imageUris, quality))
        }

        // Because the last parameter is a Promise, Expo waits for it to be settled instead of
        // using the lambda's return value.
        AsyncFunction("promptText") { title: String, message: String, placeholder: String, value: String, promise: Promise ->
            DocumentActionFunction(this@XidocxModule, 4).invoke(arrayOf<Any?>(title, message, placeholder, value), promise)
        }

        AsyncFunction("showActionMenu") { title: String, options: List<String>, cancelButtonIndex: Int, promise: Promise ->
            DocumentActionFunction(this@XidocxModule, 5).invoke(arrayOf<Any?>(title, options, cancelButtonIndex), promise)
        }

        AsyncFunction("shareFiles") { filePaths: List<String> ->
            DocumentTask(this@XidocxModule, 2).invoke(arrayOf<Any?>(filePaths))
        }

        AsyncFunction("extractText") { imagePath: String, promise: Promise ->
            DocumentActionFunction(this@XidocxModule, 3).invoke(arrayOf<Any?>(imagePath), promise)
        }

        AsyncFunction("detectCorners") { imageUri: String ->
            DocumentTask(this@XidocxModule, 3).invoke(arrayOf<Any?>(imageUri))
        }

        AsyncFunction("processImage") { imageUri: String, corners: List<Map<String, Double>>, filter: String, rotation: Int, quality: Double, maxSize: Double ->
            DocumentTask(this@XidocxModule, 4).invoke(arrayOf<Any?>(imageUri, corners, filter, rotation, quality, maxSize))
        }

        AsyncFunction("retouchImage") { srcUri: String, flatten: Boolean, removeColor: Boolean, marks: List<Map<String, Double>> ->
            DocumentTask(this@XidocxModule, 5).invoke(arrayOf<Any?>(srcUri, flatten, removeColor, marks))
        }

        AsyncFunction("scanPdf") { imageUris: List<String>, texts: List<String> ->
            DocumentTask(this@XidocxModule, 6).invoke(arrayOf<Any?>(imageUris, texts))
        }

        AsyncFunction("cloudAvailable") {
            // Resolves false unconditionally; no check is made.
            false
        }

        // The non-null assertion throws if the React context is missing when the module is
        // created.
        OnCreate { CrashHandler.checkLastRun(appContext.reactContext!!) }
    }

    companion object {
        /**
         * Points are packed as x,y pairs, so point i sits at indices 2i and 2i+1. Example: points
         * [0, 0, 3, 4] with first 0 and second 1 gives dx -3, dy -4, distance 5.0.
         */
        @JvmStatic
        fun pointDistance(points: FloatArray, first: Int, second: Int): Double {
            val dx = points[first * 2] - points[second * 2]
            val dy = points[first * 2 + 1] - points[second * 2 + 1]
            return hypot(dx.toDouble(), dy.toDouble())
        }

        // Reads one channel of a packed three-channel pixel array, clamping the coordinates to the image bounds.
        @JvmStatic
        fun lutValue(values: IntArray, rows: Int, columns: Int, channel: Int, column: Int, row: Int): Double {
            // Column is min(columns - 1, column) and row is min(rows - 1, row), with
            // columns entries per row. Example: columns 4, rows 4, row 2, column 10,
            // channel 1 reads (3 + 2 * 4) * 3 + 1 = 34.
            return values[(min(columns - 1, column) + min(rows - 1, row) * columns) * 3 + channel].toDouble()
        }

        // Decodes a downsampled bitmap and applies its EXIF orientation.
        @JvmStatic
        fun loadScaledBitmap(path: String, maxEdge: Double): Bitmap {
            // Taking only the URI path component means a file URI and a bare filesystem path both
            // resolve to the same file path.
            val uriPath = Uri.parse(path).path ?: throw IllegalArgumentException("Invalid image")

            // The first decode reads only the dimensions, with no pixel allocation; require
            // rejects files whose size could not be read.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(uriPath, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0)

            var sample = 1
            // Doubles the sample size until the longest edge divided by it is at most twice
            // maxEdge. Example: a 4000px edge with maxEdge 1000 gives 4000 > 2000, so sample
            // becomes 2, then 2000 is not greater, leaving 2.
            while (max(bounds.outWidth, bounds.outHeight) / sample > maxEdge * 2) sample *= 2

            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeFile(uriPath, decodeOpts) ?: throw IllegalArgumentException("Invalid image")

            // A missing or unreadable EXIF block falls back to normal orientation, leaving the
            // pixels untransformed.
            val exifOrientation = try {
                ExifInterface(uriPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val matrix = Matrix()
            // Orientations not listed, including normal, leave the matrix as identity.
            when (exifOrientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                // The mirror is posted after the rotation, so it applies to the already rotated
                // image.
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }

            // Filtering smooths the resampling for rotations and flips.
            val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // With an identity matrix over the full bounds, createBitmap can return the source
            // object itself, so recycling it then would invalidate the returned bitmap.
            if (oriented !== bitmap) {
                bitmap.recycle()
            }
            return oriented
        }
    }
}
