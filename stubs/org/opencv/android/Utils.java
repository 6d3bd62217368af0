// Stand-in for org.opencv.android.Utils, the Bitmap bridge of OpenCV's Android part, which is not
// served for the JVM: bitmapToMat copies a Bitmap's pixels into an 8-bit, four-channel RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /**
     * Fills mat (reallocated as rows = height, cols = width, CV_8UC4) with the bitmap's pixels in
     * R, G, B, A byte order.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            data[i * 4] = (byte) (pixel >> 16);
            data[i * 4 + 1] = (byte) (pixel >> 8);
            data[i * 4 + 2] = (byte) pixel;
            data[i * 4 + 3] = (byte) (pixel >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }
}
