package unnamed;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects call arguments in order.
 */
public final class ArgumentList {

    public final ArrayList<Object> items;

    public ArgumentList(int capacity) {
        this.items = new ArrayList<>(capacity);
    }

    public final void add(Object item) {
        items.add(item);
    }

    public final void addAll(Object[] array) {
        items.ensureCapacity(items.size() + array.length);
        Collections.addAll(items, array);
    }
}
