/*
 * Holds a single shared handler whose static initializer runs once at class load and builds a
 * nested TypeChains structure for TypeAlpha, then seals it.
 */
package unnamed;

final public class TypeTokenHolderA implements TypeHandler {
    public static final TypeTokenHolderA INSTANCE = new TypeTokenHolderA();
    static {
        Class<TypeAlpha> javaClass = TypeAlpha.class;
        Class<TypeAlpha> javaClass2 = TypeAlpha.class;
        Class<TypeAlpha> javaClass3 = TypeAlpha.class;
        // Evaluation runs innermost first: ChainSeed(1) is linked to TypeAlpha and tagged 2, then
        // linked and tagged 3, then 4, and linked once more before seal.
        TypeChains.seal(TypeChains.link(TypeAlpha.class, TypeChains.tag(TypeChains.link(javaClass3,
                TypeChains.tag(TypeChains.link(javaClass2,
                        TypeChains.tag(TypeChains.link(javaClass, new ChainSeed(1)), 2)), 3)), 4)));
    }

    @Override
    public final void handle(Object o1, Object o2) {
        if(o1 == null){
            ResultSink resultSink = (ResultSink) o2;
            throw null;
        } else {
            throw new ClassCastException ();
        }
    }
}
