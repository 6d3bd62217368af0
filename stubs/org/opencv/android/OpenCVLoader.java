// Stand-in for org.opencv.android.OpenCVLoader, OpenCV's Android loader, which is not served for
// the JVM: initLocal() loads the native library that org.openpnp:opencv bundles for this platform.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    /**
     * Loads the OpenCV natives. True on success, false when they cannot be loaded.
     */
    public static boolean initLocal() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            return false;
        }
    }
}
