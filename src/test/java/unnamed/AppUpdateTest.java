/*
 * Robolectric tests of the update calls made through the test host. startAppUpdate queues a
 * DownloadManager request and stores its id, hash and version, and resumeAppUpdate answers by the
 * request's status. downloaded builds a finished or unfinished download by writing known bytes to
 * the update file and forcing the request status. assertDiscarded checks that a bad download
 * leaves nothing behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String URL = "https://downloads.example/releases/app.apk";
    private static final byte[] APK = "apk bytes".getBytes();

    /**
     * host.activity, started with true, is where resumeAppUpdateStartsInstaller looks for the
     * installer intent.
     */
    private final XidocxHost host = XidocxHost.start(true);
    private final UpdateManager updates = new UpdateManager(host.context);
    /**
     * The shadow exposes queued requests, so tests can read a request's URI, count requests and
     * force a status.
     */
    private final ShadowDownloadManager downloads = shadowOf(updates.getDownloadManager());

    /**
     * Produces the same lowercase 64-character hex as UpdateManager's digest, so hex(APK) matches
     * the file downloaded writes.
     */
    private static String hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // Queues a download of APK (or of other bytes where the hash does not match) and sets its status.
    private void downloaded(String sha256, int status) throws Exception {
        // Version 4.0 is above the code 3 that appVersionCode asserts; 3.0 is refused.
        assertNull(host.call("startAppUpdate", URL, sha256, 4.0).thrown);
        File file = updates.getUpdateFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), APK);
        // Sets the status the DownloadManager query will report for the stored id.
        shadowOf(downloads.getRequest(updates.preferences.getLong("id", -1L))).setStatus(status);
    }

    private void assertDiscarded() {
        assertEquals("failed", host.call("resumeAppUpdate").value);
        assertTrue(updates.preferences.getAll().isEmpty());
        assertFalse(updates.getUpdateFile().exists());
        // Zero requests shows the request itself was removed, not only the preferences and the
        // file.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void appVersionCode() {
        assertEquals(3.0, host.call("appVersionCode").value);
    }

    @Test
    public void startAppUpdateQueuesAndReplacesEarlierDownload() {
        // A 64-character lowercase hex string, the only hash form the refusals accept.
        String sha = "0123456789abcdef".repeat(4);
        host.call("startAppUpdate", URL, sha, 4.0);
        long first = updates.preferences.getLong("id", -1L);
        assertEquals(URL, shadowOf(downloads.getRequest(first)).getUri().toString());
        assertEquals(sha, updates.preferences.getString("sha256", null));
        assertEquals(4L, updates.preferences.getLong("version", -1L));

        host.call("startAppUpdate", URL, sha, 5.0);
        // Starting again removes the first request and leaves one, and the new version overwrites
        // the stored one.
        assertNull(downloads.getRequest(first));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(5L, updates.preferences.getLong("version", -1L));
    }

    @Test
    public void startAppUpdateRefusals() {
        String sha = "ab".repeat(32);
        // Each row breaks one rule: plain http, another host, an explicit port, a query string, an
        // uppercase hash, and a version not above the installed 3.
        Object[][] refused = {
            {"http://downloads.example/releases/app.apk", sha, 4.0},
            {"https://elsewhere.example/releases/app.apk", sha, 4.0},
            {"https://downloads.example:8443/releases/app.apk", sha, 4.0},
            {URL + "?x=1", sha, 4.0},
            {URL, sha.toUpperCase(), 4.0},
            {URL, sha, 3.0},
        };
        for (Object[] args : refused) {
            Throwable thrown = host.call("startAppUpdate", args).thrown;
            assertTrue(thrown instanceof IllegalArgumentException);
            // Every refusal carries the same message, so the row, not the text, tells which rule
            // was broken.
            assertEquals("Failed requirement.", thrown.getMessage());
        }
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void resumeAppUpdateStatuses() throws Exception {
        assertEquals("none", host.call("resumeAppUpdate").value);
        downloaded(hex(APK), DownloadManager.STATUS_RUNNING);
        assertEquals("downloading", host.call("resumeAppUpdate").value);
    }

    @Test
    public void resumeAppUpdateStartsInstaller() throws Exception {
        downloaded(hex(APK), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("installing", host.call("resumeAppUpdate").value);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The authority is the package name plus ".SharingFileProvider", so the test package is
        // unnamed.documents.
        assertEquals("unnamed.documents.SharingFileProvider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void resumeAppUpdateDiscardsMismatchOrFailure() throws Exception {
        // The file holds APK but the stored hash is of other bytes. The test expects this mismatch
        // to answer "failed" and be discarded, the same as a failed status.
        downloaded(hex("other".getBytes()), DownloadManager.STATUS_SUCCESSFUL);
        assertDiscarded();
        downloaded(hex(APK), DownloadManager.STATUS_FAILED);
        assertDiscarded();
    }
}
