package unnamed;

/**
 * One schema entry: a key and its type.
 */
public final class SchemaEntry {

    public final String key;
    public final int type;

    SchemaEntry(String key, int type) {
        this.key = key;
        this.type = type;
    }
}
