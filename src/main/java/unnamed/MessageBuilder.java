package unnamed;

/**
 * A builder of messages, started from the type's default instance.
 */
public final class MessageBuilder {

    public final ProtoMessage defaultInstance;

    public MessageBuilder(ProtoMessage defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
