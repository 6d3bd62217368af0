package unnamed;

/**
 * The payload of a MessageData.
 */
public final class PayloadData {
}
