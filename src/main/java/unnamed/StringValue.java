package unnamed;

/**
 * An immutable string read from a FieldSource.
 */
public final class StringValue {

    public final String value;

    private StringValue(String value) {
        this.value = value;
    }

    public static StringValue of(String value) {
        return new StringValue(value);
    }
}
