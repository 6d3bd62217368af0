/*
 * Defers making one LazyComponents object. Each get passes the stored parent, scope and index to
 * the components' ComponentHost, and nothing is kept, so every call makes a new object unless the
 * provider is wrapped with CachedProviders.wrap.
 */
package unnamed;

/**
 * Asks the ComponentHost of its LazyComponents for the object of its index.
 */
public final class IndexedProvider implements LazyProvider {

    public final ParentComponent parent;
    public final ScopeComponent scope;
    public final LazyComponents components;
    public final int index;

    public IndexedProvider(ParentComponent parent, ScopeComponent scope, LazyComponents components, int index) {
        this.parent = parent;
        this.scope = scope;
        this.components = components;
        this.index = index;
    }

    @Override
    public final Object get() {
        return components.host.create(parent, scope, index);
    }
}
