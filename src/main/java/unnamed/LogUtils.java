package unnamed;

public final class LogUtils {
    /**
     * Throws IllegalArgumentException with the message, as a failed requirement does.
     */
    public static void failRequirement(String message) {
        throw new IllegalArgumentException(message);
    }
}
