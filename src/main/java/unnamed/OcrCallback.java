/*
 * Settles one promise from two completed text recognitions. The first task's text is used unless
 * that task failed or its text is blank; then the second task's text replaces it, but only if that
 * task succeeded. The promise is rejected with OCR_FAILED only when neither task succeeded, so a
 * blank first result with a failed second one still resolves blank.
 */
package unnamed;

import expo.modules.kotlin.Promise;

import java.util.List;

/**
 * Answers extractText once both recognitions are done: the primary engine's text, or the fallback's
 * where the primary found none. Both providers are closed afterwards.
 */
public final class OcrCallback implements Tasks.Listener {

    /**
     * Order matters: index 0 is read as the primary result and index 1 as the fallback.
     */
    public final List tasks;
    public final Promise promise;
    public final Provider primary;
    public final Provider fallback;

    public OcrCallback(List tasks, Promise promise, Provider primary, Provider fallback) {
        this.tasks = tasks;
        this.promise = promise;
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public final void onSuccess(List completed) {
        try {
            String text = textOf((RecognitionTask) tasks.get(0));
            if (text == null || text.trim().isEmpty()) {
                String fallbackText = textOf((RecognitionTask) tasks.get(1));
                if (fallbackText != null) {
                    text = fallbackText;
                }
            }

            if (text != null) {
                promise.resolve(text);
            } else {
                promise.reject("OCR_FAILED", "设备 OCR 失败，请检查图片", (Throwable) null);
            }
        } finally {
            primary.close();
            fallback.close();
        }
    }

    private static String textOf(RecognitionTask task) {
        return task.isSuccessful() ? task.getResult() : null;
    }
}
