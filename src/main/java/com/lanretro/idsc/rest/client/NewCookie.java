package com.lanretro.idsc.rest.client;

/**
 * A cookie read from a Set-Cookie response header; its attributes (Path, Expires, ...) are dropped.
 */
public class NewCookie extends Cookie {

    public NewCookie(String name, String value) {
        super(name, value);
    }

    /**
     * "authToken=abc; Path=/; HttpOnly" gives the cookie authToken with the value abc.
     */
    public static NewCookie valueOf(String header) {
        String pair = header.split(";", 2)[0];
        int eq = pair.indexOf('=');
        if (eq < 0) {
            return new NewCookie(pair.trim(), "");
        }
        return new NewCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }
}
