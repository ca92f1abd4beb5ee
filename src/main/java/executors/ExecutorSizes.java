/*
 * Pool size bounds 1 and 2, also collected in ascending order in an array.
 */
package executors;

public final class ExecutorSizes {

    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 2;
    public static final int SIZES[] = {
        MIN_SIZE, MAX_SIZE
    };
}
