package unnamed;

/**
 * Small immutable chains of types: link (or attach) puts a type in front of a chain, tag (or mark)
 * labels its newest link, and seal freezes the chain so that nothing more is added to it.
 */
public abstract class TypeChains {

    /**
     * One link of a chain: its type (null at the seed), its tag, the link before it and whether the
     * chain is sealed.
     */
    public static class Node {
        public final Class<?> type;
        public final int tag;
        public final Node previous;
        public final boolean sealed;

        Node(Class<?> type, int tag, Node previous, boolean sealed) {
            this.type = type;
            this.tag = tag;
            this.previous = previous;
            this.sealed = sealed;
        }
    }

    public static Node link(Class<?> type, Node chain) {
        return new Node(type, 0, open(chain), false);
    }

    public static Node tag(Node chain, int tag) {
        return new Node(chain.type, tag, open(chain).previous, false);
    }

    public static Node attach(Class<?> type, Node chain) {
        return link(type, chain);
    }

    public static Node mark(Node chain, int tag) {
        return tag(chain, tag);
    }

    public static Node seal(Node chain) {
        return new Node(chain.type, chain.tag, chain.previous, true);
    }

    private static Node open(Node chain) {
        if (chain.sealed) {
            throw new IllegalStateException("The chain is sealed.");
        }
        return chain;
    }
}
