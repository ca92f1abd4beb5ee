/*
 * Client for a REST service that stores, returns and deletes binary data addressed by a Base64
 * lookup key in the URL path. get, delete and postBinary pass through sendRequest or
 * sendRequestWithBody into executeRequest. executeRequest builds the headers, sends the request,
 * turns non-200 replies into exceptions through ErrorHelper and, for GET, reads and Base64-decodes
 * the body. Authentication state lives on the shared instance: a service ticket from
 * setServiceTicket goes out as a bearer header and is cleared after each send, while a PinSession
 * cookie from a 200 reply is kept with its expiry and preferred while isTokenValid holds. A 401,
 * whether seen as a status or as an IOException, clears the token.
 */
package com.lanretro.nks;

import android.text.TextUtils;
import android.util.Pair;

import app.security.ByteArrays;
import app.security.IdsafeUtils;
import app.security.NullChecks;

import com.lanretro.idsc.IdscProperties;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.DefaultClientConfig;
import com.lanretro.idsc.rest.client.NewCookie;
import com.lanretro.idsc.rest.client.WebResource;
import com.lanretro.oxygen.Method;
import com.lanretro.util.Base64;
import com.lanretro.util.ErrorLogger;
import com.lanretro.util.RestRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NksClient {
    /**
     * Zero-length lookup key passed by delete.
     */
    public final static SecureBinary emptyBinary = new SecureBinary(new byte[] {});
    public static NksClient instance;
    /**
     * Shared parser for the Expires value of a cookie. The pattern has no zone field, so
     * parseCookieExpiry sets GMT on it before each parse.
     */
    public final static SimpleDateFormat cookieDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",
            Locale.ENGLISH);
    public final String nksUrl = IdscProperties.getNksURL();
    public String token;
    /**
     * Epoch milliseconds of the cookie expiry; when expiryUnknown is true it holds the time the
     * token was stored instead.
     */
    public long tokenExpiry;
    public boolean expiryUnknown;
    public String serviceTicket;
    
    /**
     * Lazily created shared instance. Token and ticket state live on it, so every caller that goes
     * through it shares one session.
     */
    public static NksClient getInstance() {
        if (instance == null)
            instance = new NksClient();
        return instance;
    }

    public void clearToken() {
        token = null;
    }

    public final byte[] sendRequest(String prefix, SecureBinary lookupKey, Method method)
            throws IOException, AuthExpireException, RatingThresholdException,
            NAGUIDMismatchException, PINInCorrectException, AccountNotExistException,
            ServerSideException {
        return sendRequestWithBody(prefix, lookupKey, null, method);
    }
    
    public final byte[] sendRequestWithBody(String prefix, SecureBinary lookupKey,
            byte[] body, Method method) throws IOException, AuthExpireException,
            RatingThresholdException, NAGUIDMismatchException, PINInCorrectException,
            AccountNotExistException, ServerSideException {
        return executeRequest(prefix, lookupKey, body, method);
    }
    
    public int postBinary(String prefix, SecureBinary lookupKey,
            SecureBinary bytes) throws AuthExpireException, IOException,
            PINInCorrectException, ServerSideException, RatingThresholdException,
            NAGUIDMismatchException, AccountNotExistException {
        try {
            NullChecks
                    .checkNotNull("Parameter shouldn't be null", prefix,
                            lookupKey, bytes);
            // The payload is sent as a Base64-encoded body. The finally releases bytes whether the
            // request succeeded or threw, and 0 is returned whenever no exception escapes.
            byte[] encodebinary = Base64.encode(bytes.access()).getBytes();
            sendRequestWithBody(prefix, lookupKey, encodebinary, Method.POST);
        } finally {
            bytes.release();
        }
        return 0;
    }

    public byte[] delete(String url) throws AuthExpireException,
            PINInCorrectException, IOException, ServerSideException,
            RatingThresholdException, NAGUIDMismatchException,
            AccountNotExistException {
        return sendRequest(url, emptyBinary, Method.DELETE);
    }

    /**
     * A token that isTokenValid accepts is sent as the PinSession cookie. Otherwise the service
     * ticket is sent as a bearer Authorization header, and with no ticket AuthExpireException is
     * thrown before any request is built.
     */
    public final Pair<String, String> getAuthHeader() throws IOException, AuthExpireException,
            RatingThresholdException {
        String key;
        String value;
        if (token != null && isTokenValid()) { // Use token
            key = "Cookie";
            value = "PinSession=" + token;
        } else {
            if (TextUtils.isEmpty(serviceTicket)) {
                throw new AuthExpireException("ST is null");
            }
            key = "Authorization";
            value = "Bearer " + serviceTicket;
        }
        return new Pair<String, String>(key, value);
    }

    /**
     * Returns the epoch milliseconds of the first attribute whose name equals "expires", ignoring
     * case.
     */
    public final long parseCookieExpiry(ClientResponse response) {
        Date date = null;
        try {
            String expiresValue = null;
            String setCookie = response.getHeader("Set-Cookie");
            // Segment 0 is the cookie's own name=value and is skipped. At least two segments are
            // required, so a header with only name=value yields -1. Any failure,
            // including a missing header, also returns -1.
            String[] segments = setCookie.split(";");
            if (segments != null && segments.length > 1) {
                for (int i = 1; i < segments.length; i++) {
                    String pieceData = segments[i];
                    int separate = pieceData.indexOf('=');
                    if (separate != -1) {
                        String key = pieceData.substring(0, separate).trim();
                        if (key.equalsIgnoreCase("expires")) {
                            expiresValue = pieceData.substring(separate + 1);
                            break;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(expiresValue)) {
                try {
                    cookieDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // DateFormat.parse reads from the start of the text and may leave trailing
                    // characters unused, so text after the seconds field does not by itself fail
                    // the parse.
                    date = cookieDateFormat.parse(expiresValue);
                } catch (ParseException e) {
                }
            }
        } catch (Exception e) {
        }
        return date != null ? date.getTime() : -1;
    }

    /**
     * With a known expiry T, the token is valid until T minus 60 seconds. With an unknown expiry
     * stored at time S, it stays valid until S plus 10 minutes.
     */
    public final boolean isTokenValid() {
        if (expiryUnknown) {
            long elapsed = System.currentTimeMillis() - tokenExpiry;
            return elapsed < 10 * 60 * 1000; // if it's less than 10 minutes
        }
        // 1 minute buffer to expiry
        return System.currentTimeMillis() < tokenExpiry - 60 * 1000; 
    }

    public byte[] get(String url, SecureBinary lookupKey) throws AuthExpireException,
            IOException, PINInCorrectException, ServerSideException,
            RatingThresholdException, NAGUIDMismatchException,
            AccountNotExistException {
        return sendRequest(url, lookupKey, Method.GET);
    }

    public final byte[] executeRequest(String prefix, SecureBinary lookupKey,
            byte[] dataArray, Method method) throws IOException,
            AuthExpireException, RatingThresholdException,
            NAGUIDMismatchException, PINInCorrectException,
            AccountNotExistException, ServerSideException {
        // prefix and lookupKey must be non-null; dataArray may be null, which is what sendRequest
        // passes.
        NullChecks.checkNotNull("Parameter shouldn't be null", prefix, lookupKey);
        
        DefaultClientConfig config = new DefaultClientConfig();
        // Fetched before the try, so a missing ticket throws here without reaching the finally
        // that clears serviceTicket.
        Pair<String, String> auth = getAuthHeader();
        // lookup key goes into the path as URL-safe Base64
        String url = String.format("%s/%s", prefix,
    			Base64.encode(lookupKey.access()).replace('+', '-').replace('/', '_'));
        // The path joins prefix and the encoded key with a slash: a key encoding to "ab+/" under
        // prefix "entries" gives "entries/ab-_". Any '=' padding is kept. Each request carries a
        // fresh random request id.
        WebResource resource = new WebResource(nksUrl,
                config)
                .path(url)
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(auth.first, auth.second)
                .header("X-Symc-Request-Id", IdsafeUtils.randomUuid())
                .accept("text/plain")
                .type("text/plain");
        ClientResponse response = null;
        // Serves as the read buffer for GET bodies. For any other method this untouched 200-byte
        // array is what the method returns.
        byte[] responseData = new byte[200];
        int cookieLen;
        int responseCode = 0;
        try {
            response = method.send(resource, dataArray);
            responseCode = response.getStatus();
        } catch (IOException e) {
            // if IOException is due to 401
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                ErrorLogger.logException(this.getClass().getName(),
                        RestRequest.NKS.getType(), method.name(), 401, e);

                // With the token gone, the next call must authenticate with a new service ticket.
                clearToken();
                throw new AuthExpireException("IOException is due to 401 sent from NKS");

            } else {
                ErrorLogger.logException(this.getClass().getName(),
                        RestRequest.NKS.getType(), method.name(), -1, e);
                throw e;
            }
        } finally {
            // A ticket serves one send attempt only, so callers must set it again before the next
            // call that has no valid token.
            serviceTicket = null;
        }
        // Any status other than 200 is logged with the error code from the response. ErrorHelper
        // then throws the matching exception, and it throws on every path.
        if (responseCode != 200) {
            if (responseCode == 401) {
                clearToken();
            }
            Integer errorCode = response.getErrorCodeAsInt();
            String logMessage = String.format("ResponseCode :%d, ErrorCode:%d", responseCode, errorCode);
            ErrorLogger.log(this.getClass().getName(),
                    RestRequest.NKS.getType(), method.name(), responseCode, errorCode, null);
            ErrorHelper.throwMatchingException(responseCode, errorCode);
            return null;
        }
        // Only 200 replies can replace or clear the session token.
        storeTokenFromResponse(response);
        if (method == Method.GET) {
        	// The 200-byte buffer is reused until the whole body has been read.
        	InputStream content = (InputStream) response.getContent();
        	ByteArrayOutputStream body = new ByteArrayOutputStream();
        	// read returns how many bytes it filled in this pass, so only that many are copied
        	// into the body.
        	while ((cookieLen = content.read(responseData)) != -1) {
        	    body.write(responseData, 0, cookieLen);
        	}
        	responseData = body.toByteArray();
        	try {
                // If decoding fails, the raw body bytes that were read are returned.
                responseData = Base64.decode(
                        new String(ByteArrays.copyOf(responseData,
                                responseData.length))
                        );
            } catch (Base64.Base64DecodingException e) {
                // keep the raw buffer when the body isn't valid Base64
            }
        }
        return responseData;
    }

    /**
     * Acts on the first cookie named PinSession, ignoring case. A non-empty value replaces the
     * token and its expiry; if no expiry can be parsed, the current time is stored and
     * expiryUnknown is set, so isTokenValid applies its 10-minute window. An empty or null value
     * clears the token, and a reply without that cookie leaves the session as it was.
     */
    public final void storeTokenFromResponse(ClientResponse response) {
        for (NewCookie newCookie : response.getCookies()) {
            if (newCookie.getName().equalsIgnoreCase("PinSession")) {
                String tokenStr = newCookie.getValue();
                if (tokenStr != null && !tokenStr.equals("")) {
                    token = tokenStr;
                    tokenExpiry = parseCookieExpiry(response);
                    expiryUnknown = false;
                    if (tokenExpiry == -1) {
                        expiryUnknown = true;
                        tokenExpiry = System.currentTimeMillis();
                    }
                } else {
                    clearToken();
                }
                break;
            }
        }
    }

    /**
     * Needed before any request made without a valid token, because executeRequest drops the
     * ticket after every send attempt.
     */
    public void setServiceTicket(String serviceTicket) {
        this.serviceTicket = serviceTicket;
    }
}
