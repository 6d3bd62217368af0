package unnamed;

/**
 * The start of a chain built with TypeChains.link, carrying its seed number as tag.
 */
public final class ChainSeed extends TypeChains.Node {

    public ChainSeed(int seed) {
        super(null, seed, null, false);
    }
}
