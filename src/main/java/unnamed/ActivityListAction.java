package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import expo.modules.kotlin.Promise;

/**
 * Shows the options as a dialog list. A tap resolves the promise with the option's index; cancel or
 * any other dismissal resolves cancelButtonIndex.
 */
public final class ActivityListAction implements Runnable {
    public final List options;
    public final Activity activity;
    public final String title;
    public final int cancelButtonIndex;
    public final Promise promise;

    // The promise is settled once, by whichever of the listeners runs first.
    private boolean settled;

    public ActivityListAction(List options, Activity activity, String title, int cancelButtonIndex, Promise promise) {
        this.options = options;
        this.activity = activity;
        this.title = title;
        this.cancelButtonIndex = cancelButtonIndex;
        this.promise = promise;
    }

    @Override
    public final void run() {
        CharSequence[] items = (CharSequence[]) options.toArray(new CharSequence[0]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (dialog, which) -> settle(which))
                // Dismiss follows a tap and every cancel, so it settles only what is still open.
                .setOnDismissListener((DialogInterface dialog) -> settle(cancelButtonIndex))
                .show();
    }

    private void settle(int index) {
        if (!settled) {
            settled = true;
            promise.resolve(Integer.valueOf(index));
        }
    }
}
