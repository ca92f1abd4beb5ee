/*
 * Lets callers choose an HTTP verb as a value: each constant's send calls the matching WebResource
 * method and returns its ClientResponse.
 */
package com.lanretro.oxygen;

import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.WebResource;

import java.io.IOException;

public enum Method {

    GET {
        @Override
        public ClientResponse send(WebResource resource,
            byte[] bytes) throws IOException {
            return resource.get();
        }
    }, POST {
        @Override
        public ClientResponse send(WebResource resource,
            byte[] bytes) throws IOException {
            // Only POST forwards the bytes; GET and DELETE ignore that argument.
            return resource.post(bytes);
        }
    }, DELETE {
        @Override
        public ClientResponse send(WebResource resource,
            byte[] bytes) throws IOException {
            return resource.delete();
        }
    };

    /**
     * Builds a new array on every call, so changing the returned array does not affect later
     * calls.
     */
    public static Method[] allMethods() {
        return new Method[] { GET, POST, DELETE };
    }

    abstract public ClientResponse send(WebResource resource, byte[] bytes) throws IOException;

}
