/*
 * Builds typed values from a FieldSource at a given level: one wraps the string read there, and
 * the other combines the key and type read there into a schema entry.
 */
package unnamed;

public abstract class FieldAccessKt {

    public static final StringValue readStringValue(FieldSource source, int level) {

        return StringValue.of(source.getString(level));
    }

    public static final SchemaEntry readSchemaEntry(FieldSource source, int level) {

        return SchemaEntries.create(source.readKey(level), source.readType(level));
    }
}
