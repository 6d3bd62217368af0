package unnamed;

/**
 * The type TypeTokenHolderA chains.
 */
public final class TypeAlpha {
}
