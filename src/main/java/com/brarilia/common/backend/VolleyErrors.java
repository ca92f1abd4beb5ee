/*
 * Pulls the HTTP status code and the response body text out of a VolleyError, falling back to a
 * sentinel code or to the exception message when no response is attached.
 */
package com.brarilia.common.backend;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * This class holds a few VolleyError utility methods.
 */
public class VolleyErrors {
    public static int getStatusCode( VolleyError error )
    {
        if( error.networkResponse != null )
            return error.networkResponse.statusCode;

        // Integer.MIN_VALUE is a sentinel for no response, and it cannot match any HTTP status.
        return Integer.MIN_VALUE;
    }

    public static String getErrorMessage( VolleyError error ) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // The body is decoded with the charset named in the response headers.
                return new String( error.networkResponse.data, HttpHeaderParser.parseCharset( error.networkResponse.headers ) );
            }
            catch( UnsupportedEncodingException e ) {
                // Falls back to the platform default charset when the named one is not supported.
                return new String( error.networkResponse.data );
            }
        }
        // Without a response body this returns the exception message, which may be null.
        return error.getMessage();
    }
}
