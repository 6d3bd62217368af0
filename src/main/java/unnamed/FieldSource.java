package unnamed;

/**
 * Where FieldAccessKt reads its fields from, by level.
 */
public interface FieldSource {

    String getString(int level);

    String readKey(int level);

    int readType(int level);
}
