/*
 * LazyComponents holds twelve cached providers, indexed 0 through 11. Each one wraps an
 * IndexedProvider built from the same parent, scope and this holder, so the providers differ only
 * by their index. The host is stored before any provider is created.
 */
package unnamed;

public final class LazyComponents {

    public final ComponentHost host;

    public final LazyProvider provider1;
    public final LazyProvider provider2;
    public final LazyProvider provider7;
    public final LazyProvider provider8;
    public final LazyProvider provider6;
    public final LazyProvider provider9;
    public final LazyProvider provider5;
    public final LazyProvider provider11;
    public final LazyProvider provider10;
    public final LazyProvider provider4;
    public final LazyProvider provider3;
    public final LazyProvider provider0;

    /**
     * Passing this while fields are still being assigned means that anything reading this object's
     * providers during construction sees null for those assigned later.
     */
    public LazyComponents(ParentComponent parent, ScopeComponent scope, ComponentHost host) {
        this.host = host;
        // The index given to each IndexedProvider matches the field's number, even though the
        // fields are declared and assigned out of numeric order.
        this.provider1 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 1));
        this.provider2 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 2));
        this.provider7 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 7));
        this.provider8 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 8));
        this.provider6 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 6));
        this.provider9 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 9));
        this.provider5 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 5));
        this.provider11 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 11));
        this.provider10 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 10));
        this.provider4 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 4));
        this.provider3 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 3));
        this.provider0 = CachedProviders.wrap(new IndexedProvider(parent, scope, this, 0));
    }
}
