package unnamed;

public final class Log {
    /**
     * Throws IllegalStateException with the message, as a failed check does.
     */
    public static void failCheck(String message) {
        throw new IllegalStateException(message);
    }
}
