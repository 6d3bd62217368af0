package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A message type whose dispatch answers questions about it by number; each type registers its
 * default instance when its class loads.
 */
public abstract class ProtoMessage {

    private static final ConcurrentHashMap<Class<?>, ProtoMessage> DEFAULTS = new ConcurrentHashMap<>();

    public static void registerDefault(Class<?> type, ProtoMessage defaultInstance) {
        DEFAULTS.put(type, defaultInstance);
    }

    public static ProtoMessage getDefault(Class<?> type) {
        return DEFAULTS.get(type);
    }

    public abstract Object dispatch(int methodToInvoke, ProtoMessage defaultInstance);
}
