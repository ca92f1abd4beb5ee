/*
 * Sends protobuf requests over REST to three services, the account, challenge and data store URLs,
 * and wraps each reply in an ApiResult. Each call first picks an auth header through getAuthHeader
 * and builds a fresh WebResource. It then adds user agent, GMT date, request id and tenant
 * headers, sends the request and checks the status. A 200 reply lets saveTokenFromCookies refresh
 * the shared authToken and, where a body is expected, parses it into the matching protobuf
 * message. So authToken is the one piece of state shared across calls: successful replies fill it
 * and failed ones empty it, which sends the next call back to the Bearer access token.
 */
package oxygen.client;

import android.annotation.SuppressLint;
import android.util.Pair;

import app.security.IdsafeUtils;

import com.google.common.io.ByteStreams;
import app.logging.LoggingController;

import com.lanretro.android.mid.FingerprintManager;
import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.IdscProperties;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.DefaultClientConfig;
import com.lanretro.idsc.rest.client.NewCookie;
import com.lanretro.idsc.rest.client.WebResource;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.util.ErrorLogger;
import com.lanretro.util.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Client for the account, challenge and data store endpoints. Each request carries either the
 * cached authToken cookie or a Bearer access token. Every non-200 reply, other than 304 on
 * getChanges, clears the cached token. A 401 then becomes AuthExpireException, 503 becomes
 * RatingThresholdException, and any other failure returns a false ApiResult.
 */
@SuppressLint("DefaultLocale")
public class OxygenClient {

    /**
     * Rate limit status code
     */
    public final int rateLimitStatus = 503;

    /**
     * Cached authToken cookie value; while it is non-null, getAuthHeader sends it as a Cookie
     * header instead of the Bearer access token. saveTokenFromCookies sets or nulls it after a 200
     * reply, and clearToken nulls it after failures.
     */
    public String authToken;

    public IdscClient idscClient;

    public final String dataStoreUrl;

    public final String challengeV2Url;

    public final String accountManagementUrl;

    public OxygenClient (IdscClient idscClient) {
        this.idscClient = idscClient;
        // The three base URLs are read once here; the fields are final, so later changes to
        // IdscProperties do not reach an existing client.
        dataStoreUrl = IdscProperties.getDataStoreURL();
        challengeV2Url = IdscProperties.getChallengeV2Url();
        accountManagementUrl = IdscProperties.getAccountManagementURL();
    }

    /**
     * Public wrapper around logError, so other classes can record a failed status through the same
     * ErrorLogger path the request methods use.
     */
    public void reportError(String methodName, int status) {
        logError(methodName, status);
    }

    /**
     * Sends a DELETE to "<seq>/32" on the data store, so seq 7 gives "7/32". No body is read, and
     * a 200 reply returns ApiResult(true, 200) with a null payload.
     */
    public ApiResult<Object> clearServerDataStore(long seq)
            throws IOException, RatingThresholdException, AuthExpireException {
        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "clearServerDataStore",
                String.format("clearServerDataStore, requestId: %s, for  userId:%d", requestId, seq));

        // The header is chosen before the request is built, so with no cached cookie and an empty
        // access token this throws AuthExpireException without any network call.
        Pair<String, String> cookie = getAuthHeader();

        WebResource webResource = dataStoreResource();

        String resourcePath = String.format("%d/32", seq);

        ClientResponse response = webResource.path(resourcePath)
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header("Date", httpDate())
                .header(cookie.first, cookie.second)
                .header("X-Symc-Request-Id", requestId)
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .delete();

        int status = response.getStatus();

        LoggingController.log(Level.INFO, getClass().getName(), "clearServerDataStore",
                String.format("Delete %s response %d", resourcePath, status));

        ApiResult<Object> result;

        // The error is logged and the token cleared before any exception is thrown, so the 401 and
        // 503 paths also leave authToken null; the next call then uses the Bearer header.
        if (status != 200) {
            logError("resetVault", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }
            result = new ApiResult<Object>(false, status);
        } else {

            // Only a 200 reply may replace the cached token.
            saveTokenFromCookies(response);

            result = new ApiResult<Object>(true, status);
        }
        return result;
    }

    /**
     * Clear the authToken
     */
    public void clearToken() {
        LoggingController.log(Level.INFO, getClass().getName(), "clearToken",
                "Clear O2 cookie called");
        // Only the cached cookie is dropped; the access token in IdscPreference is kept, so the
        // next getAuthHeader call falls back to getBearerHeader.
        authToken = null;
    }

    /**
     * Builds and sends the account-service GET used by fetchUserKey. It adds the caller's header
     * pair, the machine id from FingerprintManager and two fresh random UUIDs for origin and
     * request id. Because the request id is made here, it differs from the requestId that
     * fetchUserKey logs. The status is not checked; the raw ClientResponse goes back to the
     * caller.
     */
    public final ClientResponse getResource(String path, Pair<String, String> cookie) throws IOException {
        WebResource accountManagementResource = accountResource();

        WebResource webResource = accountManagementResource.path(path);

        return webResource.header("X-Symc-User-Agent", IdsafeUtils.getUserAgentOxygen())
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(cookie.first, cookie.second)
                .header("X-Symc-Machine-ID", FingerprintManager.getInstance().getMid().toString())
                .header("Date", httpDate())
                .header("X-Symc-Origin", IdsafeUtils.randomUuid())
                .header("X-Symc-Request-Id", IdsafeUtils.randomUuid())
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .get();
    }

    /**
     * Fetches a key message from an account path. It tries the stored access token first and
     * retries once on 401. A 200 reply also writes the payload's entity id into IdscPreference.
     */
    public final ApiResult<Accounts.EncryptionKey> fetchUserKey(String path) throws IOException, RatingThresholdException, AuthExpireException {
        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "commonUserRequest",
                String.format("commonUserRequest, requestId: %s, userId(%s)", requestId, path));

        ClientResponse response;
        int status ;

        // first time call step
        Pair<String, String> cookie = new Pair<String, String>("Authorization", "Bearer " + IdscPreference.getAccessToken());
        // This first header is built straight from IdscPreference and does not pass through the
        // null-or-empty check in getBearerHeader.
        response = getResource(path, cookie);

        status = response.getStatus();
        LoggingController.log(Level.INFO, getClass().getName(), "commonUserRequest",
                String.format("  GET response %d", status));

        // on 401 retry once with the regular auth header
        if (status == 401) {
            // getAuthHeader prefers a cached authToken cookie; with none cached it returns the
            // same Bearer token again. A second 401 falls through to the AuthExpireException
            // below.
            cookie = getAuthHeader();

            response = getResource(path, cookie);

            status = response.getStatus();
        }

        ApiResult<Accounts.EncryptionKey> result;

        if (status != 200) {

            logError("getUsersKey", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }

            result = new ApiResult<Accounts.EncryptionKey>(false, status);
        } else {

            saveTokenFromCookies(response);

            // The whole body is copied into a byte array before parsing, and the finally block
            // closes the stream even when parseFrom throws.
            InputStream stream = response.getEntityInputStream();

            Accounts.EncryptionKey msg;
            try {
                msg = Accounts.EncryptionKey.parseFrom(ByteStreams.toByteArray(stream));
            } finally {
                stream.close();
            }

            result = new ApiResult<Accounts.EncryptionKey>(true, status, msg);

            // Both preference writes take the entity id from the parsed key, so a successful fetch
            // also replaces the stored user id.
            IdscPreference.setUserId(result.getPayload().getEntityId());
            IdscPreference.setNaAndUserIdPair(result.getPayload().getEntityId());
        }
        return result;
    }

    /**
     * Each call makes a new WebResource with its own DefaultClientConfig, so every request starts
     * from a fresh resource for that base URL.
     */
    public final WebResource accountResource() {
        DefaultClientConfig config = new DefaultClientConfig();
        return new WebResource(accountManagementUrl, config);
    }

    public final WebResource challengeResource() {
        DefaultClientConfig config = new DefaultClientConfig();
        return new WebResource(challengeV2Url, config);
    }

    public final WebResource dataStoreResource() {
        DefaultClientConfig config = new DefaultClientConfig();
        return new WebResource(dataStoreUrl, config);
    }

    /**
     * Returns the header name and value as a Pair: "Cookie" with "authToken=<token>" when a token
     * is cached, otherwise the Authorization Bearer pair from getBearerHeader, which may throw.
     */
    public final Pair<String, String> getAuthHeader() throws IOException, RatingThresholdException, AuthExpireException {
        if (authToken != null) {
            LoggingController.log(Level.INFO, getClass().getName(), "getAuthHeader",
                    "Using existing O2 cookie");

            return new Pair<String, String>("Cookie", "authToken=" + authToken);
        }
        else {
            return getBearerHeader();
        }
    }

    /**
     * Asks the data store for changes since a revision; seq 7 and revision 42 give the path
     * "7?since=42&delta=1", with the query string carried inside the path text.
     */
    public ApiResult<DataStore.GetChangeListResponse2> getChanges(long seq, long revision)
            throws IOException, RatingThresholdException, AuthExpireException {

        WebResource webResource = dataStoreResource();

        Pair<String, String> cookie = getAuthHeader();

        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "getChanges",
                String.format("getChanges, requestId: %s, revisionId (%d)", requestId, revision));

        ClientResponse response = webResource.path(String.format("%d?since=%d&delta=1", seq, revision))
                .header(cookie.first, cookie.second)
                .header("Date", httpDate())
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header("X-Symc-Request-Id", requestId)
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf").get();
        // All status handling, including the 304 case, is done in handleChangesResponse.
        return handleChangesResponse(response);
    }

    /**
     * Fetches "users/<userId>/key" from the account service, so userId "abc" gives
     * "users/abc/key". Unlike fetchUserKey, it uses getAuthHeader from the start, does not retry
     * and writes no preferences.
     */
    public ApiResult<Accounts.EncryptionKey> getEncryptionKey(String userId) throws IOException, RatingThresholdException, AuthExpireException {
        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "getEncryptionKey",
                "getEncryptionKey, requestId: " + requestId);

        Pair<String, String> cookie = getAuthHeader();

        WebResource accountManagementResource = accountResource();

        WebResource webResource = accountManagementResource.path(String.format("users/%s/key", userId));

        ClientResponse response = webResource
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(cookie.first, cookie.second)
                .header("Date", httpDate())
                .header("X-Symc-Request-Id", requestId)
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .get();

        int status = response.getStatus();
        LoggingController.log(Level.INFO, getClass().getName(), "getEncryptionKey",
                String.format("  GET response %d", status));

        ApiResult<Accounts.EncryptionKey> result;

        // A failed reply is logged, the token is cleared, and then 401 and 503 throw while other
        // statuses return a false result with a null payload.
        if (status != 200) {
            logError("getEncryptionKey", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }
            result = new ApiResult<Accounts.EncryptionKey>(false, status);
        } else {

            saveTokenFromCookies(response);

            InputStream stream = response.getEntityInputStream();

            Accounts.EncryptionKey msg;
            try {
                // Here parseFrom reads the stream directly, whereas fetchUserKey first copies the
                // body into a byte array.
                msg = Accounts.EncryptionKey.parseFrom(stream);
            } finally {
                stream.close();
            }

            result = new ApiResult<Accounts.EncryptionKey>(true, status, msg);
        }
        return result;
    }

    /**
     * Formats the current time as an HTTP Date value: English day and month abbreviations from
     * Locale.US, two-digit day, four-digit year and 24-hour time. " GMT" is appended by hand
     * because the pattern has no zone field. The formatter's GMT zone is what makes the digits
     * GMT, since getTime() yields a zone-free instant.
     */
    public final String httpDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String rv = df.format(calendar.getTime())+" GMT";
        return rv;
    }

    /**
     * Throws AuthExpireException when IdscPreference holds a null or empty access token, before
     * any request is sent; otherwise returns the Authorization pair "Bearer <token>".
     */
    public final Pair<String, String> getBearerHeader()
            throws AuthExpireException, RatingThresholdException, IOException {
        String accessToken = IdscPreference.getAccessToken();

        /* can not re-login now - will need to throw "exceptions" instead */
        if ((accessToken == null || accessToken.equals(""))){

            LoggingController.log(Level.INFO, getClass().getName(), "getAuthHeader",
                    "Cannot get a valid AccessToken beacuse Refresh Token expried. Need re-login.");

            throw new AuthExpireException(
                    "Cannot get a valid AccessToken. RefreshToken expired!");
        }
        LoggingController.log(Level.INFO, getClass().getName(), "getAuthHeader",
                "got ST as O2 cookie is not found");
        return new Pair<String, String>("Authorization", "Bearer " + accessToken);
    }

    public String getToken() {
        return authToken;
    }

    /**
     * Delegates to fetchUserKey with the fixed path "users/key", so the Bearer-first attempt, the
     * 401 retry and the preference writes all apply.
     */
    public ApiResult<Accounts.EncryptionKey> getUsersKey() throws IOException, RatingThresholdException, AuthExpireException {
        LoggingController.log(Level.INFO, getClass().getName(), "getUsersKey", "getUsersKey");
        return fetchUserKey("users/key");
    }

    /**
     * Maps a changes reply to an ApiResult. A 304 (Not Modified) counts as success with a null
     * payload and leaves authToken untouched, so callers must check the payload before using it. A
     * 200 reply parses a GetChangeListResponse2, and any other status takes the shared failure
     * path.
     */
    public final ApiResult<DataStore.GetChangeListResponse2> handleChangesResponse(ClientResponse response)
            throws IOException, AuthExpireException, RatingThresholdException {

        int status = response.getStatus();

        LoggingController.log(Level.INFO, getClass().getName(), "handleGetChangesResponse",
                String.format("  status=%d", status));

        ApiResult<DataStore.GetChangeListResponse2> result;

        if (status == 304) {
            result = new ApiResult<DataStore.GetChangeListResponse2>(true, status);
        } else if (status == 200) {

            saveTokenFromCookies(response);

            InputStream stream = response.getEntityInputStream();

            DataStore.GetChangeListResponse2 msg;
            try {
                msg = DataStore.GetChangeListResponse2.parseFrom(stream);
            } finally {
                stream.close();
            }

            LoggingController.log(Level.INFO, getClass().getName(), "handleGetChangesResponse",
                    "  changes: " + msg.toString());

            result = new ApiResult<DataStore.GetChangeListResponse2>(true, status, msg);
        } else {

            logError("changes", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }

            result = new ApiResult<DataStore.GetChangeListResponse2>(false, status);
        }
        return result;
    }

    /**
     * POSTs the serialized NodeList to "<seq>/putNodes", so seq 7 gives "7/putNodes", and parses a
     * PutPBagMultiResponse from a 200 reply. X-Symc-Origin gets its own random UUID, separate from
     * requestId.
     */
    public ApiResult<DataStore.PutPBagMultiResponse> putNodes(long seq, DataStore.NodeList bag)
            throws IOException, RatingThresholdException, AuthExpireException {

        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "putNodes",
                String.format("putNodes, requestId: %s, bag: %s", requestId, bag.toString()));

        Pair<String, String> cookie = getAuthHeader();

        ClientResponse response = dataStoreResource().path(String.format("%d/putNodes", seq))
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(cookie.first, cookie.second)
                .header("Date", httpDate())
                .header("X-Symc-Request-Id", requestId)
                .header("X-Symc-Origin", IdsafeUtils.randomUuid())
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .post(bag.toByteArray());

        int status = response.getStatus();

        LoggingController.log(Level.INFO, getClass().getName(), "putNodes",
                String.format("  post response %d", status));

        ApiResult<DataStore.PutPBagMultiResponse> result;

        if (status != 200) {
            logError("putNode", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }
            result = new ApiResult<DataStore.PutPBagMultiResponse>(false, status);
        } else {

            saveTokenFromCookies(response);

            InputStream stream = response.getEntityInputStream();

            DataStore.PutPBagMultiResponse msg;
            try {
                msg = DataStore.PutPBagMultiResponse.parseFrom(stream);
            } finally {
                stream.close();
            }

            LoggingController.log(Level.INFO, getClass().getName(), "putNodes",
                    "  putNodes result: " + msg.toString());

            result = new ApiResult<DataStore.PutPBagMultiResponse>(true, status, msg);
        }

        return result;
    }

    /**
     * POSTs the serialized SecureDataRequest to "<seq>/32/challenge" on the data store URL, so seq
     * 7 gives "7/32/challenge". Any reply body is ignored, and a success carries a null payload.
     */
    public ApiResult<Object> resetChallengeInDataStore(long seq, DataStore.SecureDataRequest bag)
            throws IOException, RatingThresholdException, AuthExpireException {

        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "resetChallenge",
                String
                        .format("resetChallenge, requestId: %s, bag: %s", requestId, bag.toString()));

        Pair<String, String> cookie = getAuthHeader();

        String resourcePath = String.format("%d/32/challenge", seq);

        ClientResponse response = dataStoreResource().path(resourcePath)
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(cookie.first, cookie.second)
                .header("Date", httpDate())
                .header("X-Symc-Request-Id", requestId)
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .post(bag.toByteArray());

        int status = response.getStatus();
        LoggingController.log(Level.INFO, getClass().getName(), "resetChallenge",
                String.format("  POST response %d", status));

        ApiResult<Object> result;

        if (status != 200) {
            logError("resetChallenge", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }
            result = new ApiResult<Object>(false, status);
        }
        else {
            saveTokenFromCookies(response);

            result = new ApiResult<Object>(true, status);
        }
        return result;
    }

    /**
     * Same flow as resetChallengeInDataStore, but against the challenge service with a
     * ChallengeData body and the path "challenges/<seq>/32", so seq 7 gives "challenges/7/32".
     */
    public ApiResult<Object> resetChallengeAtChallengeUrl(long seq, Accounts.ChallengeData bag)
            throws IOException, RatingThresholdException, AuthExpireException {

        String
                .format("resetChallenge(%d): bag: %s", seq, bag.toString());

        final String requestId = IdsafeUtils.randomUuid();

        LoggingController.log(Level.INFO, getClass().getName(), "resetChallenge",
                String
                        .format("resetChallenge, requestId: %s, bag: %s", requestId, bag.toString()));

        Pair<String, String> cookie = getAuthHeader();

        String resourcePath = String
                .format("challenges/%d/32", seq);

        ClientResponse response = challengeResource().path(resourcePath)
                .header("User-Agent", IdsafeUtils.getUserAgent())
                .header(cookie.first, cookie.second)
                .header("Date", httpDate())
                .header("X-Symc-Request-Id", requestId)
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .post(bag.toByteArray());

        int status = response.getStatus();
        LoggingController.log(Level.INFO, getClass().getName(), "resetChallenge",
                String.format("  POST response %d", status));

        ApiResult<Object> result;

        if (status != 200) {
            logError("resetChallenge", status);

            clearToken();

            if (status == 401) {
                throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
            } else if (status == rateLimitStatus) {
                throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
            }
            result = new ApiResult<Object>(false, status);
        }
        else {
            saveTokenFromCookies(response);

            result = new ApiResult<Object>(true, status);
        }
        return result;
    }

    /**
     * Scans the reply's cookies for the first one named authToken, ignoring case, and stops there.
     * A null or empty value clears the cache; when no such cookie exists, authToken keeps its
     * previous value.
     */
    public final void saveTokenFromCookies(ClientResponse response) {
        for (NewCookie cookie : response.getCookies()) {
            if (cookie.getName().equalsIgnoreCase("authToken")) {
                String token = cookie.getValue();

                if (token == null || token.equals("")) {
                    LoggingController.log(Level.INFO, getClass().getName(), "saveToken",
                            "Got null or empty O2 cookie!!");
                    authToken = null;
                } else {
                    LoggingController.log(Level.INFO, getClass().getName(), "saveToken",
                            "Got O2 cookie");
                    authToken = token;
                }

                break;
            }
        }
    }

    /**
     * Reports the method label and status to ErrorLogger under the OXYGEN request type, passing
     * null for the exception argument.
     */
    public final void logError(String method, int status) {
        ErrorLogger.logException(getClass().getName(), RestRequest.OXYGEN.getType(), method,
                status, null);
    }
}
