// Stand-in for androidx.core.content.pm.PackageInfoCompat (androidx.core), which is not served
// here: getLongVersionCode, the version code of a PackageInfo.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public final class PackageInfoCompat {

    private PackageInfoCompat() {
    }

    /** The installed version code, with its high part on newer platforms. */
    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
