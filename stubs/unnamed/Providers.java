package unnamed;

/**
 * Stand-in for the on-device text recognizer's factory: a Provider for one engine.
 */
public final class Providers {

    private Providers() {
    }

    public static Provider of(FallbackEngineFactory engine) {
        return new Provider(engine.language);
    }
}
