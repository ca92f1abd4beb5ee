/*
 * Builds single-thread and scheduled executors from a given thread factory, and wraps each
 * executor so callers cannot reconfigure the pool.
 */
package executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DefaultExecutorFactory implements ExecutorFactory {

    @Override
    public final ExecutorService newSingleThreadExecutor(
            ThreadFactory threadFactory, int threadPriority) {
        // Core and maximum size are both 1, and the unbounded queue makes tasks wait in order
        // instead of being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        // Lets the only thread exit after 60 idle seconds; the next task starts a new thread
        // through the thread factory.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int initialSize,
            ThreadFactory threadFactory, int threadPriority) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, threadFactory));
    }

    public DefaultExecutorFactory() {}
}
