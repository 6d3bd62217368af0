package unnamed;

public abstract class Utf8Bytes {
    /**
     * Returns true if the given byte is not a UTF-8 continuation byte ({@code 10xxxxxx}),
     * that is, if it is greater than {@code 0xBF} when read as a signed byte.
     */
    public static boolean isNotContinuationByte(byte b) {
        // (byte) 0xBF equals -65, so the continuation bytes -128 to -65 fail.
        return b > (byte) 0xBF;
    }
}
