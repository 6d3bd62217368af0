/*
 * MessageData is a message type with a shared default instance that is registered with
 * ProtoMessage when the class loads. dispatch answers numbered requests from that shared instance:
 * a constant byte, schema info, a new empty message, a builder, or the default itself.
 */
package unnamed;

public final class MessageData extends ProtoMessage {

    private static final MessageData DEFAULT_INSTANCE = new MessageData();

    private int bitField;
    private PropertyList properties;
    private boolean memoized;
    private String name = "";
    private PayloadData payload;

    static {
        // DEFAULT_INSTANCE is declared above this block, so it is already built when it is
        // registered.
        ProtoMessage.registerDefault(MessageData.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatch(int methodToInvoke, ProtoMessage defaultInstance) {
        switch (methodToInvoke) {
            case 1:
                return (byte) 1;
            case 3:
                Object[] objects = new Object[] {"", "", "", "", ""};
                String info = "";
                return new MessageSchemaInfo(DEFAULT_INSTANCE, info, objects);
            case 4:
                return new MessageData();
            case 5:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 6:
                return DEFAULT_INSTANCE;
            // Codes 0, 2 and any code above 6 return null.
            default:
                return null;
        }
    }
}
