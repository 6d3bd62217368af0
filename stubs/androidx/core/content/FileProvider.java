// Stand-in for androidx.core.content.FileProvider (androidx.core), which is not served here: the
// provider class the manifest declares and its getUriForFile, mapping a file under one of the
// provider's declared roots (cache-path, external-files-path) to a content URI.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /** A content://authority/root-name/relative-path URI for a file under one of the provider's roots. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider with paths for " + authority);
        }
        try (XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            String path = file.getCanonicalPath();
            String bestName = null;
            String bestRoot = null;
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base;
                if ("cache-path".equals(in.getName())) {
                    base = context.getCacheDir();
                } else if ("external-files-path".equals(in.getName())) {
                    base = context.getExternalFilesDir(null);
                } else {
                    continue;
                }
                if (base == null) {
                    continue;
                }
                String sub = in.getAttributeValue(null, "path");
                String root = new File(base, sub == null ? "" : sub).getCanonicalPath();
                // The most specific root that holds the file wins.
                if (path.startsWith(root + "/") && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestName = in.getAttributeValue(null, "name");
                    bestRoot = root;
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException("No root of the provider holds " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(path.substring(bestRoot.length() + 1), "/"))
                    .build();
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Unreadable provider paths", e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null here, whereas androidx answers with a cursor holding the file's display name
        // and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null here, whereas androidx derives a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0 here; androidx deletes the file and returns 1 when that succeeds.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
