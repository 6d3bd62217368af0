package unnamed;

/**
 * Makes the object of a LazyComponents index.
 */
public interface ComponentHost {

    Object create(ParentComponent parent, ScopeComponent scope, int index);
}
