package unnamed;

/**
 * The component a LazyComponents belongs to.
 */
public interface ParentComponent {
}
