/*
 * Throws a NullPointerException carrying the given message at the first null among the values;
 * with no values, nothing is thrown.
 */
package app.security;

public class NullChecks {

    public static void checkNotNull(String message, Object... values) {
        int count = values.length;
        int index;
        for(index = 0; index < count; ++index) {
            if(values[index] == null) {
                throw new NullPointerException(message);
            }
        }
    }
}
