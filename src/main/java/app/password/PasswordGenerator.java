package app.password;

import java.security.SecureRandom;

/**
 * Class used to generate a random password
 */
public class PasswordGenerator {


    /**
     * The number of digits from the password.
     */
    public static int digitCount = 1;
    /**
     * The number of special symbols from the password.
     */
    public static int symbolCount = 1;
    // character sets
    private static final String UPPERCASE = "ABCDEFGHJKMNPQRSTUVWXYZ";
    private static final String LOWERCASE = "abcdefghjkmnpqrstuvwxyz";
    private static final String DIGITS = "123456789";
    private static final String SYMBOLS = "!@#$%&*()+-=:;/?.<>,";

    /**
     * generate a password so that the minimum number of characters (per character type) will
     * be included and that characters are not found only concatenated
     *
     * @param length       the number of characters that the password will contain
     * @param letterCount  the number of capital letters
     * @param hasNumbers   true if we want the password to have numbers
     * @param hasSpecChars true if we want the password to have special chars
     * @return the char representation of the password (of the given length)
     */
    public static char[] generatePassword(int length, int letterCount, boolean hasNumbers,
                                           boolean hasSpecChars) {
        // Reset on every call. They are static, so after a call they hold that call's counts.
        digitCount = 0;
        symbolCount = 0;

        // set the number of digits and special chars depending on the length
        if (hasNumbers) {
            // Below 10 characters one digit is used, otherwise two.
            if (length < 10) {
                digitCount = 1;
            } else if (length >= 10) {
                digitCount = 2;
            } else if (length > 13) {
                digitCount = 3;
            }
        }
        if (hasSpecChars) {
            if (length < 10) {
                symbolCount = 1;
            } else if (length >= 10) {
                symbolCount = 2;
            } else if (length >= 13) {
                symbolCount = 3;
            }
        }

        // With both kinds enabled, length 10 gives 2 digits and 2 symbols.
        if (hasNumbers && hasSpecChars) {
            if (length < 10) {
                digitCount = 1;
                symbolCount = 1;
            } else if (length >= 10) {
                digitCount = 2;
                symbolCount = 2;
            } else if (length >= 13) {
                symbolCount = 3;
            }
        }

        SecureRandom rand = new SecureRandom();
        // A zero char marks a free slot; none of the character sets contain it.
        char[] password = new char[length];

        // place the capital letters inside the password
        for (int i = 0; i < letterCount; i++) {
            // letterCount plus digits plus symbols must not exceed length, or pickFreeIndex never
            // returns. A length of 0 with any character to place makes nextInt(0) throw.
            int index = pickFreeIndex(rand, length, password);
            password[index] = UPPERCASE.charAt(rand.nextInt(UPPERCASE.length()));
        }

        // place the numbers inside the password
        for (int i = 0; i < digitCount; i++) {

            int index = pickFreeIndex(rand, length, password);
            password[index] = DIGITS.charAt(rand.nextInt(DIGITS.length()));
        }
        //place the special chars inside the password
        for (int i = 0; i < symbolCount; i++) {
            int index = pickFreeIndex(rand, length, password);
            password[index] = SYMBOLS.charAt(rand.nextInt(SYMBOLS.length()));
        }

        // fill in the rest of the array with random normal letters
        for (int i = 0; i < length; i++) {
            // Every slot left free becomes a lowercase letter.
            if (password[i] == 0)
                password[i] = LOWERCASE.charAt(rand.nextInt(LOWERCASE.length()));
        }

        return password;
    }

    /**
     * Example: 10 characters with 2 uppercase, 2 digits, 2 symbols and 4 lowercase.
     */
    public static String generate() {
        char[] ps = generatePassword(10, 2, true, true);
        return new String(ps);
    }

    /**
     * Picks random positions until an unused one turns up, so each free slot is equally likely.
     */
    public static int pickFreeIndex(SecureRandom rand, int length, final char[] password) {
        int index;
        do {
            index = rand.nextInt(length);
        } while (password[index] != 0);
        return index;
    }
}
