/*
 * Collects request settings on one instance and applies them to every request sent through it.
 * Each of the four verb methods opens a new HttpURLConnection through send, with timeouts taken
 * from the ClientConfig given at construction. send returns once any body has been written,
 * leaving the caller to read the response.
 */
package http;

import com.lanretro.idsc.rest.client.ClientConfig;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.Cookie;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP request behind a WebResource: its headers, cookies, content type and accepted type,
 * sent with HttpURLConnection. The response is left open in the returned ClientResponse.
 */
public class BankCache {

    private final ClientConfig config;
    /**
     * LinkedHashMap keeps headers in insertion order; putting the same key twice keeps its first
     * position and the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Cookies only accumulate, so a reused instance sends every cookie added so far.
     */
    private final List<Cookie> cookies = new ArrayList<>();
    private String contentType;
    private String accept;

    public BankCache(ClientConfig config) {
        this.config = config;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public ClientResponse get(URL url) throws IOException {
        return send(url, "GET", null);
    }

    public ClientResponse head(URL url) throws IOException {
        return send(url, "HEAD", null);
    }

    public ClientResponse delete(URL url) throws IOException {
        return send(url, "DELETE", null);
    }

    public ClientResponse post(URL url, byte[] body) throws IOException {
        return send(url, "POST", body);
    }

    private ClientResponse send(URL url, String method, byte[] body) throws IOException {
        // A null URL surfaces as an IOException, so callers handle it along with other I/O
        // failures.
        if (url == null) {
            throw new IOException("No URL to send the request to");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Both timeouts are in milliseconds, as HttpURLConnection expects, and zero means no
        // limit.
        connection.setConnectTimeout(config.getConnectionTimeout());
        connection.setReadTimeout(config.getSocketReadTimeout());
        connection.setUseCaches(false);
        // Custom headers are set first, so a Cookie, Accept or Content-Type entry here is
        // overwritten by the dedicated settings below when those are present.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (!cookies.isEmpty()) {
            // Joins the cookies' string forms with "; ", so two cookies give "first; second" as
            // one header value.
            StringBuilder cookieHeader = new StringBuilder();
            for (Cookie cookie : cookies) {
                if (cookieHeader.length() > 0) {
                    cookieHeader.append("; ");
                }
                cookieHeader.append(cookie);
            }
            connection.setRequestProperty("Cookie", cookieHeader.toString());
        }
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length of body.length and streams the body without
            // buffering it; an empty array still sends a zero-length body.
            connection.setFixedLengthStreamingMode(body.length);
            // Getting the output stream opens the connection, and try-with-resources closes the
            // stream, which ends the body before any response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // For bodiless requests nothing has connected yet; HttpURLConnection connects when the
        // status or the stream is first requested.
        return new ClientResponse(connection);
    }
}
