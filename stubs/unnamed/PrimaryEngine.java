package unnamed;

/**
 * Stand-in for the on-device text recognizer's Chinese options: Tesseract's chi_sim language.
 */
public final class PrimaryEngine extends FallbackEngineFactory {

    public PrimaryEngine() {
        super("chi_sim");
    }
}
