/*
 * Sends one HTTP call through Volley and turns the reply body into an instance of clazz with Gson.
 * A parsed result goes to listener, and a parse failure goes to the error listener as ParseError.
 * The constructor fixes the headers, form params, raw body and per-attempt timeout. Volley reads
 * them through getHeaders and getBody before sending, then calls parseNetworkResponse on its
 * worker thread and deliverResponse on the main thread.
 */
package network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose JSON response is read into clazz with Gson. headers, params and body
 * may each be null; the timeout applies to a single attempt without retries.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String body;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
                       String body, int timeoutMs, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.params = params;
        this.body = body;
        this.clazz = clazz;
        this.listener = listener;
        // With zero retries there is exactly one attempt. For example, a timeoutMs of 15000 fails
        // after about 15 seconds with no second try, so the backoff multiplier never applies.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // When headers is null, Volley's default applies, which is an empty map.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no raw body, Volley's own getBody form-encodes getParams. A set body therefore wins
        // over params, and when both are null no body is sent.
        if (body == null) {
            return super.getBody();
        }
        try {
            return body.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            // An unknown params charset is reported as AuthFailureError, the only checked
            // exception getBody may throw.
            throw new AuthFailureError(e.getMessage());
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, and Volley's default charset
            // is used when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Malformed JSON or an unknown charset goes to the error listener instead of throwing
            // on the network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
