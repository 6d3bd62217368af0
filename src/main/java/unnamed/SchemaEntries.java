/*
 * Makes a SchemaEntry from a key and a type; SchemaEntry's own constructor is package-private.
 */
package unnamed;

public abstract class SchemaEntries {

    public static SchemaEntry create(String key, int type) {
        return new SchemaEntry(key, type);
    }
}
