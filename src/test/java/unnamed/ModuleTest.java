/*
 * Robolectric tests of the module's start-up. One checks that cloudAvailable resolves false. The
 * other checks that starting the module logs a leftover last-crash.txt under the CrashHandler tag
 * and deletes it. The default handler in place afterwards must write the next uncaught exception
 * back to that file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    @Test
    public void cloudIsUnavailable() {
        assertEquals(false, XidocxHost.start(true).call("cloudAvailable").value);
    }

    @Test
    public void onCreateReportsTheLastCrashAndRecordsTheNext() throws Exception {
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-crash.txt");
        // Leaves a crash record from an earlier run before the module starts.
        Files.write(record.toPath(), "boom".getBytes());
        XidocxHost.start(false);
        assertFalse(record.exists());
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").get(0).msg.contains("boom"));

        // Calls the default handler directly instead of letting a thread die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("next"));
        assertTrue(new String(Files.readAllBytes(record.toPath())).contains("next"));
    }
}
