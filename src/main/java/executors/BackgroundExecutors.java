/*
 * Exposes a replaceable process-wide executor factory; the field is volatile, so a swap made on
 * one thread is seen by others.
 */
package executors;

public final class BackgroundExecutors {

    public static final ExecutorFactory DEFAULT_FACTORY = new DefaultExecutorFactory();
    public static volatile ExecutorFactory factory = DEFAULT_FACTORY;

    public static ExecutorFactory getFactory() {
        return BackgroundExecutors.factory;
    }
}
