/*
 * Unit tests that drive small classes one at a time and check only what each hands back. The
 * classes covered are a constructor invoker, reads from a field source, lazily built providers, a
 * message class's dispatch by operation number, a thread factory that counts, and a few rule,
 * type-handler and byte helpers. No shared state links the tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FragmentsTest {

    /**
     * Keeps the arguments its constructor received, so the test can see exactly what the invoker
     * passed in.
     */
    public static final class Made {
        public final Object[] args;

        public Made(String a, Object b) {
            args = new Object[] {a, b};
        }
    }

    @Test
    public void constructorInvokerModes() throws Exception {
        Constructor<Made> made = Made.class.getConstructor(String.class, Object.class);
        // With only String listed as a parameter type and mode 0, a one-argument call gets null
        // for the second parameter, and a two-argument call throws IllegalArgumentException.
        ConstructorInvoker withNull = new ConstructorInvoker(made, Made.class, null, new Type[] {String.class}, 0);
        assertArrayEquals(new Object[] {"a", null}, ((Made) withNull.call(new Object[] {"a"})).args);
        assertThrows(IllegalArgumentException.class, () -> withNull.call(new Object[] {"a", "b"}));
        // With mode 1 and the constructor's full parameter list, the arguments are passed through
        // unchanged.
        ConstructorInvoker plain = new ConstructorInvoker(made, Made.class, null, made.getParameterTypes(), 1);
        assertArrayEquals(new Object[] {"a", "b"}, ((Made) plain.call(new Object[] {"a", "b"})).args);
    }

    @Test
    public void fieldAccessReadsSource() {
        // Each answer carries the level it was asked for, so the asserts show which level each
        // read used: level 4 gives key "k4" and type 4 * 2 = 8.
        FieldSource source = new FieldSource() {
            public String getString(int level) { return "s" + level; }
            public String readKey(int level) { return "k" + level; }
            public int readType(int level) { return level * 2; }
        };
        assertEquals("s3", FieldAccessKt.readStringValue(source, 3).value);
        SchemaEntry entry = FieldAccessKt.readSchemaEntry(source, 4);
        assertEquals("k4", entry.key);
        assertEquals(8, entry.type);
    }

    @Test
    public void lazyProvidersMadeOnceByIndex() {
        ParentComponent parent = new ParentComponent() {};
        List<Integer> made = new ArrayList<>();
        // The factory records each index it is asked for and returns that index, and it checks
        // that every provider hands it the same parent.
        LazyComponents c = new LazyComponents(parent, null, (p, scope, index) -> {
            assertSame(parent, p);
            made.add(index);
            return index;
        });
        // Constructing the components must not build any provider yet.
        assertTrue(made.isEmpty());
        LazyProvider[] all = {c.provider0, c.provider1, c.provider2, c.provider3, c.provider4, c.provider5,
                c.provider6, c.provider7, c.provider8, c.provider9, c.provider10, c.provider11};
        // Each provider is read twice, but the record grows by only one entry per provider, so
        // provider i is built once, with index i, and then cached.
        for (int i = 0; i < all.length; i++) {
            assertEquals(i, all[i].get());
            assertEquals(i, all[i].get());
            assertEquals(i + 1, made.size());
        }
    }

    @Test
    public void messageDataDispatch() {
        // Operation 6 on a fresh instance gives the default instance registered for MessageData.
        ProtoMessage def = (ProtoMessage) new MessageData().dispatch(6, null);
        assertSame(def, ProtoMessage.getDefault(MessageData.class));
        // The expectations per operation are: 1 gives byte 1, 3 gives schema info tied to the
        // default, 4 gives a new instance, 5 gives a builder tied to the default, and 2 and 7 give
        // null.
        assertEquals((byte) 1, def.dispatch(1, def));
        assertSame(def, ((MessageSchemaInfo) def.dispatch(3, def)).defaultInstance);
        Object fresh = def.dispatch(4, def);
        assertTrue(fresh instanceof MessageData && fresh != def);
        assertSame(def, ((MessageBuilder) def.dispatch(5, def)).defaultInstance);
        assertNull(def.dispatch(2, def));
        assertNull(def.dispatch(7, def));
    }

    @Test
    public void threadNamesCount() {
        // Each name is the prefix followed by a two-digit count that starts at 01.
        NamedThreadFactory factory = new NamedThreadFactory(Thread::new, "pool-", new PoolState());
        assertEquals("pool-01", factory.newThread(() -> {}).getName());
        assertEquals("pool-02", factory.newThread(() -> {}).getName());
    }

    @Test
    public void rulesTokensAndBytes() {
        RuleTarget yes = new RuleTarget() {};
        Rule rule = new Rule() {
            public boolean matches(RuleTarget target) { return target == yes; }
            public String getDescription() { return "no"; }
        };
        // The result is null when the rule matches, and the rule's description when it does not.
        assertNull(RuleDescriptions.describeRejection(rule, yes));
        assertEquals("no", RuleDescriptions.describeRejection(rule, new RuleTarget() {}));
        // Both holders throw NullPointerException for a null value and ClassCastException for a
        // String.
        for (TypeHandler h : new TypeHandler[] {TypeTokenHolderA.INSTANCE, TypeTokenHolderB.INSTANCE}) {
            assertThrows(NullPointerException.class, () -> h.handle(null, null));
            assertThrows(ClassCastException.class, () -> h.handle("x", null));
        }
        // An ASCII byte and the lead byte 0xC3 count as not continuation bytes, while 0x80 and
        // 0xBF, the two ends of UTF-8's 10xxxxxx continuation range, do count.
        assertTrue(Utf8Bytes.isNotContinuationByte((byte) 'a'));
        assertTrue(Utf8Bytes.isNotContinuationByte((byte) 0xC3));
        assertFalse(Utf8Bytes.isNotContinuationByte((byte) 0x80));
        assertFalse(Utf8Bytes.isNotContinuationByte((byte) 0xBF));
    }
}
