package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the uncaught exception of a run in a file, and reports and clears it when the module is
 * created in the next run.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private final File record;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(File record, Thread.UncaughtExceptionHandler previous) {
        this.record = record;
        this.previous = previous;
    }

    public static void checkLastRun(Context context) {
        File record = new File(context.getFilesDir(), "last-crash.txt");
        if (record.isFile()) {
            try {
                Log.e(TAG, "The last run crashed:\n" + new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "The last run crashed, and its record is unreadable", e);
            }
            record.delete();
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A module created again in the same run replaces its handler instead of chaining to it.
        if (current instanceof CrashHandler) {
            current = ((CrashHandler) current).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(record, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable thrown) {
        try (PrintWriter writer = new PrintWriter(record, "UTF-8")) {
            thrown.printStackTrace(writer);
        } catch (IOException e) {
            Log.e(TAG, "Unable to record the crash", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, thrown);
        }
    }
}
