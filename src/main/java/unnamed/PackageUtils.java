package unnamed;

import android.content.pm.PackageInfo;

public final class PackageUtils {

    private PackageUtils() {
    }

    /** The installed version code, with its high part on newer platforms. */
    public static long versionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }
}
