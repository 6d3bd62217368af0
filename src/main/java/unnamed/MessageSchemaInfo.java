package unnamed;

/**
 * A message type's schema: its default instance, the info string and the objects it names.
 */
public final class MessageSchemaInfo {

    public final ProtoMessage defaultInstance;
    public final String info;
    public final Object[] objects;

    public MessageSchemaInfo(ProtoMessage defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
