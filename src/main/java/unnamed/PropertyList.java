package unnamed;

/**
 * The properties of a MessageData.
 */
public final class PropertyList {
}
