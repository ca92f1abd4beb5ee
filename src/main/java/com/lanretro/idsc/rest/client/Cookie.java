/*
 * Immutable name and value pair. toString joins them with "=", so name sid and value 42 print as
 * sid=42. NewCookie.valueOf parses that form back.
 */
package com.lanretro.idsc.rest.client;

/**
 * A cookie sent with a request: "name=value".
 */
public class Cookie {

    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
