/*
 * Tracks one queued update download in the private "app_update" preferences, under the keys id,
 * sha256 and version. installDownloaded reads the download's status, discards failed downloads,
 * and checks a finished file's SHA-256 and version before handing it to the package installer
 * through a FileProvider URI. discardDownload removes the request, the file and every stored key
 * together, so a later check answers "none".
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Keeps the queued app update: its download id, the expected SHA-256 and the version code, and
 * installs the downloaded file once it checks out.
 */
public final class UpdateManager {

    public final Context context;
    public final SharedPreferences preferences;

    public UpdateManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    public final DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The file DocumentTask 7 asks the DownloadManager to write. */
    public final File getUpdateFile() {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "xidocx-update.apk");
    }

    public final void discardDownload(long id) {
        // -1 is the "nothing stored" value installDownloaded also tests, so there is no request to
        // remove.
        if (id != -1L) {
            getDownloadManager().remove(id);
        }
        getUpdateFile().delete();
        // commit writes synchronously, so an immediate read of id already sees -1.
        preferences.edit().clear().commit();
    }

    /**
     * Answers "none" with nothing stored, "downloading" while the download is under way, and
     * "failed" (after discarding it) when it failed. A finished file whose hash or version does not
     * check out throws; otherwise the package installer is started and "installing" is answered.
     */
    public final String installDownloaded(Activity activity) throws Exception {
        long id = preferences.getLong("id", -1L);
        if (id == -1L) {
            return "none";
        }
        // Starts as failed so that an id the DownloadManager no longer knows, giving an empty
        // cursor, is discarded like a failure.
        int status = DownloadManager.STATUS_FAILED;
        Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
        try {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            cursor.close();
        }
        // Unfinished downloads keep everything stored, so asking again later finds the same id.
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED) {
            return "downloading";
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            discardDownload(id);
            return "failed";
        }
        File file = getUpdateFile();
        // Compares lowercase hex. A missing stored hash gives null, which never equals, so that
        // also throws.
        if (!sha256(file).equals(preferences.getString("sha256", null))) {
            throw new IllegalStateException("Update hash mismatch");
        }
        long installed = PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        // A missing stored version (-1), or 3 with 3 installed, throws; only a higher code such as
        // 4 goes on.
        if (preferences.getLong("version", -1L) <= installed) {
            throw new IllegalStateException("Update is not newer");
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".SharingFileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a plain context needs FLAG_ACTIVITY_NEW_TASK; from an
        // activity, the installer opens in its task.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return "installing";
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters in
        // the stored hash's form.
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
