/*
 * Wraps the HTTP response held by one HttpURLConnection and reads its status, headers, cookies,
 * body and error body. Most accessors copy the connection field into a local, throw IOException
 * when it is null, and turn a RuntimeException from the connection into an IOException. Error
 * bodies are read through getErrorData. classify then sorts that text into HTML, plain digits,
 * JSON or unknown and stores the parsed value on the matching Type constant, where the
 * getErrorCodeAs methods pick it up. After close, every guarded accessor throws.
 */
package com.lanretro.idsc.rest.client;

import android.text.TextUtils;

import app.security.ByteArrays;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one HttpURLConnection. Most accessors turn a null connection, or a RuntimeException
 * thrown by it, into an IOException with the same message.
 */
public class ClientResponse {
    /**
     * Set to null by close. Accessors copy it into a local first, so the null check and the call
     * use the same reference.
     */
    public HttpURLConnection connection;

    /**
     * Kinds of error payload that classify recognises.
     */
    public enum Type {
        HTML,
        JSON,
        INTEGER,
        UNKNOWN;
        
        /**
         * Each constant is a single shared instance, so this value is shared by every
         * ClientResponse and every thread. It holds whatever the latest classify call stored, and
         * callers read it right after classify returns.
         */
        private Object data;

        /**
         * Builds a new array on each call, so a caller that changes it does not affect other
         * callers.
         */
        public static Type[] allTypes() {
            return new Type[]{HTML, JSON, INTEGER, UNKNOWN};
        }

        public Object getData() {
            return this.data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public ClientResponse(HttpURLConnection conn) {
        this.connection = conn;
    }

    // Detects the kind of error payload and stores the parsed value on the returned type.
    public final Type classify(String dataStr) {
        // Checks run in this order: empty or whitespace-only text is UNKNOWN, text starting with
        // the lowercase "<html>" is HTML, all-digit text is INTEGER, and text that parses as a
        // JSON object is JSON. Anything else, including a JSON array, is UNKNOWN with the raw text
        // stored. For example, "404" gives INTEGER with 404, while "99999999999" gives INTEGER
        // with null data because parseInteger cannot fit it in an int.
        if (hasContent(dataStr)) {
            if (dataStr.startsWith("<html>")) {
                Type.HTML.setData(dataStr);
                return Type.HTML;
            } else if (dataStr.matches("\\d+")) {
                Type.INTEGER.setData(parseInteger(dataStr));
                return Type.INTEGER;
            } else {
                JSONObject json = parseJson(dataStr);
                if (json != null) {
                    Type.JSON.setData(json);
                    return Type.JSON;
                }
            }
        }
        Type.UNKNOWN.setData(dataStr);
        return Type.UNKNOWN;
    }

    /**
     * Returns null instead of throwing when the key is missing or its value cannot be read as an
     * int.
     */
    public final Integer getIntValue(JSONObject json, String name) {
        try {
            return Integer.valueOf(json.getInt(name));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * False for null and for whitespace-only text such as "  \n".
     */
    public final boolean hasContent(String text) {
        return text != null && text.trim().length() != 0;
    }

    /**
     * Null for text that is not a decimal int, including values outside the int range.
     */
    public final Integer parseInteger(String text) {
        try {
            return new Integer(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null when the text is not a JSON object, so callers test for null instead of catching.
     */
    public final JSONObject parseJson(String responseBodyStr) {
        try {
            return new JSONObject(responseBodyStr);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     * A RuntimeException from disconnect is dropped. Any other Throwable clears the field before
     * it is rethrown, so the field ends up null either way.
     */
    public void close() {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (RuntimeException e) {
            } catch (Throwable th) {
                this.connection = null;
                throw th;
            }
            this.connection = null;
        }
    }

    /**
     * Disconnects when the garbage collector finalizes an instance whose close was never called.
     */
    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public Object getContent() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                return conn.getContent();
            } catch (RuntimeException e) {
                throw new IOException("Http connection doesn't exist or has been closed.");
            }
        } else {
            throw new IOException("Http connection doesn't exist or has been closed.");
        }
    }

    /**
     * Returns an empty list, never null, when there is no connection, no Set-Cookie header, or
     * reading the headers throws. If several keys differ only in case, the values under the last
     * one met are used. Each value becomes one NewCookie, in header order.
     */
    public List<NewCookie> getCookies() {
        List<String> cookiesLst;
        LinkedList<NewCookie> result = new LinkedList<>();
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                Map<String, List<String>> headerFilds = conn.getHeaderFields();
                // Header names are case-insensitive, and the map's keys keep the server's spelling
                // (e.g. "Set-cookie"), so the name is matched ignoring case.
                cookiesLst = null;
                for (Map.Entry<String, List<String>> field : headerFilds.entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(field.getKey())) cookiesLst = field.getValue();
                }
            } catch (RuntimeException e) {
                return result;
            }
            if (cookiesLst != null) {
                for (String cookieStr : cookiesLst) {
                    result.add(NewCookie.valueOf(cookieStr));
                }
            }
        }
        return result;
    }

    /**
     * Only RuntimeExceptions are rewrapped here. The IOException that HttpURLConnection throws for
     * error statuses passes through unchanged; error bodies are read through getErrorStream.
     */
    public InputStream getEntityInputStream() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                return conn.getInputStream();
            } catch (RuntimeException e) {
                throw new IOException("Http connection doesn't exist or has been closed.");
            }
        } else {
            throw new IOException("Http connection doesn't exist or has been closed.");
        }
    }

    /**
     * Maps "no code found" to -1, so an error body "503" gives 503 and an empty error body gives
     * -1.
     */
    public Integer getErrorCodeAsInt() throws IOException {
        Integer result = getErrorCodeAsInteger();
        Object errorCode = -1;
        if (result != null) {
            errorCode = result;
        }
        return (Integer) errorCode;
    }

    /**
     * Every Exception inside is swallowed, including an IOException from getErrorData. So this
     * returns null instead of throwing whenever no code can be found.
     */
    public Integer getErrorCodeAsInteger() throws IOException {
        Integer intValue = null;
        try {
            Type type = classify(getErrorData());
            if (type == Type.INTEGER) {
                intValue = (Integer) type.getData();
            } else if (type == Type.HTML) {
                // Extracts the status number from an HTML error page heading.
                String html = (String) type.getData();
                // The first pattern keeps the text between "<h1>" and the next "<". The second
                // keeps the first digit run after "HTTP" and "Status". For example,
                // "<html><h1>HTTP Status 404 - Not Found</h1>" gives "HTTP Status 404 - Not
                // Found", then "404", then 404. When a pattern does not match, the text is left as
                // it is and parseInteger gives null unless only digits remain.
                String heading = html.replaceAll("(?s).*?<h1>(.*?)<.*", "$1");
                String statusDigits = heading.replaceAll(".*HTTP.*?Status.*?(\\d+).*", "$1");
                intValue = parseInteger(statusDigits);
            } else if (type == Type.JSON) {
                // A missing or non-numeric "DetailedStatus" field gives null.
                intValue = getIntValue((JSONObject) type.getData(), "DetailedStatus");
            }
        } catch (Exception e) {
        }
        return intValue;
    }

    /**
     * Unlike getErrorCodeAsInteger, this lets an IOException from reading the error body
     * propagate. Any payload that is not a JSON object gives null.
     */
    public JSONObject getErrorCodeAsJson() throws IOException {
        JSONObject jSONObject = null;
        Type type = classify(getErrorData());
        if (type == Type.JSON) {
            jSONObject = (JSONObject) type.getData();
        }
        return jSONObject;
    }

    /**
     * Makes one read call into a 2048-byte buffer, so it returns at most 2048 bytes and only what
     * that first read delivers. The count is clamped to 0, so an immediate end of stream (-1)
     * gives an empty string. Bytes are decoded with the platform default charset.
     */
    public String getErrorData() throws IOException {
        String errorData;
        byte[] body = new byte[2048];
        InputStream stream = getErrorStream();
        // A null stream means the connection has no error body, and that is reported as the empty
        // string.
        if (stream == null) {
            return "";
        }
        int length = stream.read(body);
        errorData = new String(ByteArrays.copyOf(body, Math.max(length, 0)));
        return errorData;
    }

    /**
     * HttpURLConnection returns null here when there is no error body, for example after a
     * successful status.
     */
    public InputStream getErrorStream() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                return conn.getErrorStream();
            } catch (RuntimeException e) {
                throw new IOException("Http connection doesn't exist or has been closed.");
            }
        } else {
            throw new IOException("Http connection doesn't exist or has been closed.");
        }
    }

    /**
     * Returns null for a null or empty name. On a miss it retries with the name lowercased under
     * Locale.US, so the result does not depend on the device's language.
     */
    public String getHeader(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String headerValue = this.connection.getHeaderField(name);
        if (headerValue == null) {
            headerValue = this.connection.getHeaderField(name.toLowerCase(Locale.US));
        }
        return headerValue;
    }

    /**
     * Unlike the other accessors, this does not rewrap a RuntimeException from getResponseCode.
     * That method's own IOException passes through.
     */
    public int getStatus() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            return conn.getResponseCode();
        }
        throw new IOException("Http connection doesn't exist or has been closed.");
    }

    public String getStatusMessage() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                return conn.getResponseMessage();
            } catch (RuntimeException e) {
                throw new IOException("Http connection doesn't exist or has been closed.");
            }
        } else {
            throw new IOException("Http connection doesn't exist or has been closed.");
        }
    }

    public URL getURL() throws IOException {
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            try {
                return conn.getURL();
            } catch (RuntimeException e) {
                throw new IOException("Http connection doesn't exist or has been closed.");
            }
        } else {
            throw new IOException("Http connection doesn't exist or has been closed.");
        }
    }
}
