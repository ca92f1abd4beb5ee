/*
 * Performs one refresh-token grant. refresh asks the loader for the token endpoint and posts a
 * form-encoded body holding the refresh token, the optional scope and the redirect uri, then maps
 * the outcome onto TokenCallback. A server error whose JSON body parses and whose status is 400 to
 * 409 becomes onExpired; everything else becomes onError. Each refresher builds its own request
 * queue, starts it for the request and stops it once the request finishes.
 */
package com.lanretro.oidc;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import network.GsonRequest;
import com.lanretro.oidc.OidcTokenStore.TokenCallback;

public class TokenRefresher {
    public final TokenEndpointLoader loader;
    public final RequestQueue requestQueue;
    public final OidcTokens tokens;
    public final String redirectUri;
    public final String scope;
    /**
     * Holds only the user agent and machine id headers, each present only when set, so it may be
     * empty.
     */
    public final Map<String, String> headers;

    /**
     * Error body returned by the token endpoint.
     */
    @VisibleForTesting
    public static class ErrorResponse {
        @SerializedName("error")
        String error;
        @SerializedName("error_description")
        String errorDescription;
    }

    public TokenRefresher(@NonNull Context context, @NonNull TokenEndpointLoader loader,
                             @NonNull OidcTokens tokens, @NonNull String redirectUri,
                             @Nullable String scope, @NonNull Map<String,String> headers) {
        this.requestQueue = OidcFactory.getInstance().newRequestQueue(context);
        this.loader = loader;
        this.tokens = tokens;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.headers = headers;
    }

    /**
     * Decides between expiry and error. Example: a ServerError, or its Volley subclass
     * ClientError, with status 400 and the body {"error":"invalid_grant"} gives onExpired. The
     * same body with status 500, a timeout, an unreadable body or an empty body gives onError.
     */
    public final Response.ErrorListener buildErrorListener(final TokenCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean isExpired = false;
                if (error instanceof ServerError) {
                    try {
                        NetworkResponse networkResponse = error.networkResponse;
                        // Decodes the body with the charset from the response headers, or utf-8
                        // when none is given.
                        String jsonError = new String(networkResponse.data,
                                HttpHeaderParser.parseCharset(networkResponse.headers,
                                        "utf-8"));
                        Logger.warn("OidcClient", "Error when refresh token: " + jsonError);
                        ErrorResponse response = new Gson().fromJson(jsonError, ErrorResponse.class);
                        // An empty body parses to null, which counts as an error rather than
                        // expiry.
                        if (response == null) {
                            isExpired = false;
                        } else if (error.networkResponse.statusCode >= 400 &&
                                error.networkResponse.statusCode <= 409) {
                            isExpired = true;
                            Logger.debug("OidcClient", "error type:" + response.error + ", " +
                                    "error description:" + response.errorDescription);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("OidcClient", "Encoding error when refresh token: ", e);
                    } catch (JsonSyntaxException e) {
                        Logger.error("OidcClient", "Malformed json error when refresh token: ", e);
                    }
                }
                if (!isExpired) {
                    callback.onError();
                } else {
                    callback.onExpired();
                }
            }
        };
    }

    public final Response.Listener<OidcTokens> buildSuccessListener(final TokenCallback callback) {
        return new Response.Listener<OidcTokens>() {
            @Override
            public void onResponse(OidcTokens response) {
                Logger.debug("OidcClient", "Got OIDC token response");
                // A null response is reported as an error, so onSuccess never receives null
                // tokens.
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onError();
                }
            }
        };
    }

    /**
     * The finished listener stops the queue once the request completes, whether it succeeded or
     * failed.
     */
    public final void postRequest(final int method, String url, final String postBody,
                             Response.Listener<OidcTokens> listener, Response.ErrorListener errorListener) {
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                Logger.debug("OidcClient", "Stopping the request queue");
                requestQueue.stop();
            }
        });
        requestQueue.start();
        GsonRequest<OidcTokens> req = new GsonRequest<OidcTokens>(method, url, headers, null,
                postBody, 5000, OidcTokens.class, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                // The body is already a url-encoded form string, so the content type is form
                // encoding with the parameter encoding of the request.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        requestQueue.add(req);
    }

    public void refresh(@NonNull final TokenCallback callback) {
        loader.loadEndpoint(new TokenEndpointLoader.EndpointCallback() {
            @Override
            public void onEndpointLoaded(@Nullable String tokenEndpoint) {
                // A null or empty endpoint ends the refresh with onError and sends no request.
                if (!TextUtils.isEmpty(tokenEndpoint)) {
                    StringBuilder refreshBuilder = new StringBuilder();
                    refreshBuilder.append("grant_type=refresh_token");
                    // Uri.encode percent-escapes each value, so characters such as +, / or & in a
                    // token cannot break the form.
                    refreshBuilder.append("&refresh_token=" + Uri.encode(tokens.refreshToken));
                    // A null scope leaves the parameter out; an empty scope still sends scope=.
                    if (scope != null) {
                        refreshBuilder.append("&scope=" + Uri.encode(scope));
                    }
                    // redirectUri is what build received; OidcTokenStore.fetchTokens passes the
                    // requester id from the manifest here.
                    refreshBuilder.append("&redirect_uri=" + Uri.encode(redirectUri));
                    Logger.debug("OidcClient", String.format("Send request to [%s]", tokenEndpoint));
                    postRequest(Request.Method.POST, tokenEndpoint, refreshBuilder.toString(),
                            buildSuccessListener(callback), buildErrorListener(callback));
                } else {
                    Logger.warn("OidcClient",
                            "Failed to get new token due to no valid tokenEndpoint.");
                    callback.onError();
                }
            }
        });
    }

    /**
     * Collects the optional header values and scope for build; the loader is made once in the
     * constructor and is shared by every refresher this builder creates.
     */
    public static class RefresherBuilder {
        public final Context context;
        public final TokenEndpointLoader loader;
        public String userAgent;
        public String machineId;
        public String scope;

        public RefresherBuilder(@NonNull Context context, String configServerUrl) {
            this.context = context;
            this.loader = new TokenEndpointLoader(context, configServerUrl);
        }

        public TokenRefresher build(String redirectUri, OidcTokens tokens) {
            // Null or empty values are left out rather than sent as blank headers.
            Map<String,String> headers = new HashMap<String,String>(2);

            if (!TextUtils.isEmpty(userAgent)) {
                headers.put("User-Agent", userAgent);
            }

            if (!TextUtils.isEmpty(machineId)) {
                headers.put("X-Symc-Machine-Id", machineId);
            }

            return new TokenRefresher(context, loader, tokens, redirectUri, scope, headers);
        }

        public RefresherBuilder setMachineId(String value) {
            machineId = value;
            return this;
        }

        public RefresherBuilder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public RefresherBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }
}
