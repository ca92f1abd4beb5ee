/*
 * Lets callers get single-thread and scheduled executors from a pluggable source, passing in the
 * thread factory that creates their threads.
 */
package executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {

    public abstract ExecutorService newSingleThreadExecutor(
            ThreadFactory threadFactory, int threadPriority);

    public abstract ScheduledExecutorService newScheduledExecutor(
            int initialSize, ThreadFactory threadFactory, int threadPriority);

}
