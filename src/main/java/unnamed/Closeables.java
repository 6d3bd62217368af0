package unnamed;

public final class Closeables {
    /**
     * Closes the resource. When cause is not null, a failure to close is added to cause as
     * suppressed instead of being thrown.
     */
    public static void closeFinally(AutoCloseable resource, Throwable cause) throws Exception {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeException) {
            cause.addSuppressed(closeException);
        }
    }
}
