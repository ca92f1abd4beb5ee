/*
 * Passes its two strings to DataReader.read and returns that byte array unchanged.
 */
package app.security;

import app.data.DataReader;

public class DataLoader {

    public static byte[] load(String first, String second) {
        return DataReader.read(first, second);
    }
}
