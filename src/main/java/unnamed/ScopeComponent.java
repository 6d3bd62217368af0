package unnamed;

/**
 * The scope a LazyComponents makes its objects in.
 */
public interface ScopeComponent {
}
