/*
 * Turns the url given at construction into a token endpoint and reports it through one callback. A
 * url ending in the OpenID well-known configuration path is fetched with a GET, and its
 * token_endpoint field is returned; any other url is passed straight back. A failure reports null,
 * which TokenRefresher.refresh treats as an error.
 */
package com.lanretro.oidc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import logging.Logger;
import network.GsonRequest;

/**
 * Loads the token endpoint used to refresh oidc tokens, either directly from the configured url
 * or from the OpenID configuration document it points to.
 */
public class TokenEndpointLoader {
    public Context context;
    public String url;

    public interface EndpointCallback {
        void onEndpointLoaded(@Nullable String endpoint);
    }

    public TokenEndpointLoader(@NonNull Context context, @NonNull String url) {
        this.context = context;
        this.url = url;
    }

    public void loadEndpoint(@NonNull EndpointCallback callback) {
        // Only an exact suffix match starts the fetch; a trailing slash or a query string makes
        // the url count as the endpoint itself.
        if (url.endsWith("/.well-known/openid-configuration")) {
            fetchTokenEndpoint(callback);
        } else {
            // Otherwise, it is token endpoint already.
            callback.onEndpointLoaded(url);
        }
    }

    public final void fetchTokenEndpoint(final EndpointCallback callback) {
        // A new queue for each fetch, started here and stopped in whichever listener answers.
        final RequestQueue requestQueue = OidcFactory.getInstance().newRequestQueue(context);
        requestQueue.start();
        GsonRequest<TokenEndpointResponse> configRequest = new GsonRequest<TokenEndpointResponse>(
            Request.Method.GET, url, null, null, null, 5000,
            TokenEndpointResponse.class,
            new Response.Listener<TokenEndpointResponse>() {
                @Override
                public void onResponse(TokenEndpointResponse endpointResponse) {
                    requestQueue.stop();
                    Logger.debug("OidcTokenEndPointLoader", "Get endpoint: "
                        + endpointResponse.tokenEndpoint);
                    callback.onEndpointLoaded(endpointResponse.tokenEndpoint);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                Logger.error("OidcTokenEndPointLoader", "Not able to get token endpoint url from "
                    + "config server.", error);
                // The failure is reported as null rather than through a separate callback, so
                // callers must check for it.
                callback.onEndpointLoaded(null);
            }
        });
        requestQueue.add(configRequest);
    }
}
