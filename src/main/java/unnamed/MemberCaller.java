/*
 * Base for callers of one reflected member. Subclasses implement call, and checkArguments lets
 * them reject an argument array before invoking the member. The member, return type, instance
 * class and parameter types are fixed at construction.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Type;

/**
 * Calls a reflected member with an array of arguments, after checking their count against the
 * member's parameter types.
 */
public abstract class MemberCaller {

    public final Member member;
    public final Type returnType;
    public final Class<?> instanceClass;
    public final Type[] parameterTypes;

    public MemberCaller(Member member, Type returnType, Class<?> instanceClass, Type[] parameterTypes) {
        this.member = member;
        this.returnType = returnType;
        this.instanceClass = instanceClass;
        this.parameterTypes = parameterTypes;
    }

    public abstract Object call(Object[] args) throws IllegalAccessException, InstantiationException, InvocationTargetException;

    public final void checkArguments(Object[] args) {
        if (args.length != parameterTypes.length) {
            // Only the count is checked. Two parameter types and three arguments throw "Callable
            // expects 2 arguments, but 3 were provided."
            throw new IllegalArgumentException("Callable expects " + parameterTypes.length
                    + " arguments, but " + args.length + " were provided.");
        }
    }
}
