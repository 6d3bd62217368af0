/*
 * NamedThreadFactory lets a delegate factory create each thread, then renames it with a fixed
 * prefix followed by a per-pool counter, which is zero-padded to at least two digits.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

import kotlin.text.StringsKt;

public final class NamedThreadFactory implements ThreadFactory {

    public final ThreadFactory delegate;
    public final PoolState pool;

    public final String namePrefix;

    public NamedThreadFactory(ThreadFactory threadFactory, String prefix, PoolState pattern) {
        this.delegate = threadFactory;
        this.namePrefix = prefix;
        this.pool = pattern;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread result = delegate.newThread(runnable);
        // Fails with NullPointerException if the delegate returns null.
        result.getClass();
        // With a prefix "w-", counts 7 and 123 give "w-07" and "w-123".
        result.setName(namePrefix + StringsKt.padStart(String.valueOf(PoolState.THREAD_COUNT.incrementAndGet(pool)), 2, '0'));
        return result;
    }
}
