package unnamed;

/**
 * The type TypeTokenHolderB chains.
 */
public final class TypeBeta {
}
