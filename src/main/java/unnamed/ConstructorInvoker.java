/*
 * ConstructorInvoker builds objects by calling a reflected constructor with the caller's
 * arguments. The mode chosen at construction decides the argument list: mode 0 appends one
 * trailing null after the given arguments, and any other mode passes a copy of them unchanged.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Arrays;

import kotlin.jvm.internal.SpreadBuilder;

public final class ConstructorInvoker extends MemberCaller {

    /**
     * Selects the call path in call: 0 appends a trailing null, and every other value passes the
     * arguments as they are.
     */
    public final int mode;

    public ConstructorInvoker(Member member, Type type, Class<?> clazz, Type[] types, int index) {
        super(member, type, clazz, types);

        this.mode = index;
    }

    @Override
    public final Object call(Object[] args) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        int i = this.mode;
        Member member = this.member;
        // Dereferencing args throws NullPointerException at once if it is null.
        args.getClass();
        Object instance;
        switch (i) {
            case 0: {
                checkArguments(args);
                Constructor<?> constructor = (Constructor<?>) member;
                // passes the given arguments followed by one trailing null
                SpreadBuilder collector = new SpreadBuilder(2);
                collector.addSpread(args);
                collector.add(null);
                // For two arguments a and b, this yields the array [a, b, null].
                Object[] toArrayResult = collector.toArray(new Object[collector.size()]);
                instance = constructor.newInstance(toArrayResult);
                return instance;
            }
            default:
                checkArguments(args);
                Constructor<?> cl = (Constructor<?>) member;
                // The constructor receives a fresh array of the same length rather than the
                // caller's array.
                Object[] copied = Arrays.copyOf(args, args.length);
                return cl.newInstance(copied);
        }
    }
}
