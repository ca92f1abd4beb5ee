/*
 * Provides argument checks that throw with a String.format message, building the message only when
 * a check fails.
 */
package crypto;

public class Validators {

    /**
     * Checks that the array is not null and has the given length
     */
    public static void checkLength(byte[] val, int len, String ref) {
        Validators.checkNotNull(val, "%s cannot be null.", ref);
        // Example: checkLength(iv, 12, "iv") on a 16-byte array throws IllegalArgumentException
        // "iv should be 12 bytes, found 16 bytes."; a null array fails first with a
        // NullPointerException.
        checkTrue(val.length == len, "%s should be %d bytes, found %d bytes.", ref, len, val.length);
    }


    public static void checkTrue(boolean statement, String errorMessageTemplate, Object... args) {
        if (!statement) {
            throw new IllegalArgumentException(String.format(errorMessageTemplate, args));
        }
    }

    public static void checkNotNull(Object reference, String errorMessageTemplate, Object... args) {
        if (reference == null) {
            throw new NullPointerException(String.format(errorMessageTemplate, args));
        }
    }
}
