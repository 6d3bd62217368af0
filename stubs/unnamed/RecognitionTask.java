package unnamed;

/**
 * Stand-in for the on-device text recognizer's task: complete once made, successful with the
 * recognized text or failed with an exception.
 */
public final class RecognitionTask {

    private final String text;
    private final Exception exception;

    public RecognitionTask(String text, Exception exception) {
        this.text = text;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public String getResult() {
        return text;
    }
}
