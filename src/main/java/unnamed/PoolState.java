package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Counts the threads a NamedThreadFactory has made.
 */
public final class PoolState {

    public static final AtomicIntegerFieldUpdater<PoolState> THREAD_COUNT =
            AtomicIntegerFieldUpdater.newUpdater(PoolState.class, "threadCount");

    public volatile int threadCount;
}
