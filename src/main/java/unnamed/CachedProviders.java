package unnamed;

public abstract class CachedProviders {

    /**
     * Wraps a provider so that its object is made once, on the first get, and then handed out again.
     */
    public static LazyProvider wrap(LazyProvider provider) {
        return new LazyProvider() {
            private volatile Object instance;

            @Override
            public Object get() {
                Object result = instance;
                if (result == null) {
                    synchronized (this) {
                        result = instance;
                        if (result == null) {
                            result = provider.get();
                            instance = result;
                        }
                    }
                }
                return result;
            }
        };
    }
}
