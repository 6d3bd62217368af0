package unnamed;

/**
 * The start of a chain built with TypeChains.attach, carrying its seed number as tag.
 */
public final class AttachSeed extends TypeChains.Node {

    public AttachSeed(int seed) {
        super(null, seed, null, false);
    }
}
