package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import expo.modules.kotlin.Promise;

/**
 * Shows a text prompt: title, message and one text field (hint placeholder, text value). OK
 * resolves the promise with the entered text; Cancel, back or any other dismissal resolves null.
 */
public final class ActivityAction implements Runnable {
    public final Activity activity;
    public final String title;
    public final String placeholder;
    public final String value;
    public final String message;
    public final Promise promise;

    // The promise is settled once, by whichever of the listeners runs first.
    private boolean settled;

    public ActivityAction(Activity activity, String title, String placeholder, String value, String message, Promise promise) {
        this.activity = activity;
        this.title = title;
        this.placeholder = placeholder;
        this.value = value;
        this.message = message;
        this.promise = promise;
    }

    @Override
    public final void run() {
        final EditText input = new EditText(activity);
        input.setHint(placeholder);
        input.setText(value);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> settle(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> settle(null))
                // Dismiss follows every button and cancel, so it settles only what is still open.
                .setOnDismissListener((DialogInterface dialog) -> settle(null))
                .show();
    }

    private void settle(Object result) {
        if (!settled) {
            settled = true;
            promise.resolve(result);
        }
    }
}
