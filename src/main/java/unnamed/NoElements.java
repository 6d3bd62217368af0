package unnamed;

import java.util.NoSuchElementException;

public final class NoElements {
    /**
     * Throws NoSuchElementException, as asking an empty collection for an element does.
     */
    public static void fail() {
        throw new NoSuchElementException();
    }
}
