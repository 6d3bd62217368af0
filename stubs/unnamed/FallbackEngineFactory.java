package unnamed;

/**
 * Stand-in for the on-device text recognizer's options: an engine is the Tesseract language it reads.
 * DEFAULT is the Latin-script engine (eng); PrimaryEngine is the Chinese one.
 */
public class FallbackEngineFactory {

    public static final FallbackEngineFactory DEFAULT = new FallbackEngineFactory("eng");

    public final String language;

    FallbackEngineFactory(String language) {
        this.language = language;
    }
}
