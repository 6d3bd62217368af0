package unnamed;

/**
 * Hands out an object, made when first asked for.
 */
public interface LazyProvider {

    Object get();
}
