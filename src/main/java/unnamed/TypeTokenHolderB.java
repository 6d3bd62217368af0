/*
 * Holds a single shared handler whose static initializer, run once at class load, attaches
 * TypeBeta twice to an AttachSeed(1) chain, marking it 2 in between, then seals the result.
 */
package unnamed;

public final class TypeTokenHolderB implements TypeHandler {
    // 静态实例
    public static final TypeTokenHolderB INSTANCE = new TypeTokenHolderB();

    static {
        // 定义目标类
        Class<TypeBeta> javaClass = TypeBeta.class;

        TypeChains.seal(TypeChains.attach(TypeBeta.class,
                TypeChains.mark(TypeChains.attach(javaClass, new AttachSeed(1)), 2)));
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
