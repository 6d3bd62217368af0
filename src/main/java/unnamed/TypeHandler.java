/*
 * A callback that takes two untyped objects and returns nothing.
 */
package unnamed;

public interface TypeHandler {

    void handle(Object o1, Object o2);
}
