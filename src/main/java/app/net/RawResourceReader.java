/*
 * Loads a raw Android resource through the application context and returns its whole content as a
 * string, decoding UTF-8 in 1024-char chunks.
 */
package app.net;

import com.brarilia.passwordmanager.PManagerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class RawResourceReader {
    public static String readRawResource(int resourceId) {
        InputStream in = PManagerApplication.Companion.getInstance().getApplicationContext().getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing the stream in finally releases it even when a read throws.
                in.close();
            }
        } catch (IOException e) {
            // On read or close failure, return whatever was read so far
        }
        // If the resource is empty or the first read fails, the result is an empty string.
        return writer.toString();
    }
}
