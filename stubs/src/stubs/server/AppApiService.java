/*
 * Routes each app API path, matched exactly or by prefix and by method, to a handler that reads
 * the JSON body, finds the caller and replies in the {status, statusCode, success_code, data}
 * envelope built by answer. Most handlers find the caller in one of two ways: through an
 * auth_token this class issued, since authTokens maps each token to a lower-cased e-mail, or
 * through any string value in the body, nested objects included, that ConnectService accepts as a
 * live access token. User records in users are created by register and changed in place by
 * updateUser, distinctId and migrationStatus. reset drops a record together with its auth tokens.
 * Posted bodies are kept in the public lists, tagged with the caller's e-mail where one is found,
 * so they can be inspected.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's own API (PMRequestHandler's Volley requests and the retrofit
 * PWMApiService, DashboardService, DomainMappingApiService, CheckUpdatesApiService): v2/users,
 * v2/sessions, v2/distinctid, v4/users, v4/storage_usage, v4/push/register,
 * v4/push/otp_response, v5/reset, v5/logs, v5/migration_status, v3/syncstore (the old cloud's
 * settings, {@link CognitoService}), v5/licenses (always refused),
 * dashboard-urls, domain mappings and the platform versions JSON. It stores what is posted, per
 * user, and answers from it; users are known by their Connect token (oe_token) or by the
 * auth_token this service issued.
 */
public class AppApiService extends Service {

    private final ConnectService connect;
    private final S3Service s3;
    /** e-mail (lower case) -> the user record as answered ("user" of PMAuthResponse). */
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> authTokens = new ConcurrentHashMap<>();
    /** Bodies posted to v5/reset, v5/logs, v4/push/register, v4/push/otp_response, v5/licenses. */
    public final List<JsonObject> resets = new CopyOnWriteArrayList<>();
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    public final List<JsonObject> pushRegistrations = new CopyOnWriteArrayList<>();
    public final List<JsonObject> otpResponses = new CopyOnWriteArrayList<>();
    public final List<JsonObject> licenseRequests = new CopyOnWriteArrayList<>();
    /** Storage quota per user, in bytes. */
    public volatile long storageLimitBytes = 1L << 30;
    /** platform_versions_prod.json: {"android":{"recommended":..,"required":..}}. */
    public volatile JsonObject platformVersions;
    /** Domain mappings: [{id, notes, domains:[{domain}], packages:[{name, signature}], related_realms:[..]}]. */
    public volatile JsonArray domainMappings;
    /** The old cloud (v3/syncstore names a user's Cognito identity there). */
    public volatile CognitoService cognito;

    AppApiService(ConnectService connect, S3Service s3, Path dataDir) throws IOException {
        this.connect = connect;
        this.s3 = s3;
        platformVersions = JsonParser.parseString(read(dataDir, "platform_versions_prod.json")).getAsJsonObject();
        domainMappings = JsonParser.parseString(read(dataDir, "domain-mappings.json")).getAsJsonArray();
    }

    static String read(Path dir, String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** The stored user record of an e-mail, or null. */
    public JsonObject user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    @Override
    boolean handle(HttpExchange ex, String p) throws IOException {
        String m = ex.getRequestMethod();
        if (p.equals("platform_versions_prod.json")) sendJson(ex, 200, platformVersions);
        else if (p.startsWith("domain-mappings")) domainMappings(ex);
        else if (p.equals("dashboard-urls")) dashboard(ex);
        else if (p.equals("v2/users") && m.equals("POST")) register(ex);
        else if (p.equals("v2/users") && m.equals("PUT")) updateUser(ex);
        else if (p.equals("v2/sessions") && m.equals("POST")) login(ex);
        else if (p.startsWith("v2/sessions/")) validateSession(ex, p.substring(12));
        else if (p.equals("v2/distinctid")) distinctId(ex);
        else if (p.equals("v4/users")) fetchUser(ex);
        else if (p.equals("v4/storage_usage")) storageUsage(ex);
        else if (p.equals("v4/push/register")) recordForUser(ex, pushRegistrations);
        else if (p.equals("v4/push/otp_response")) recordForUser(ex, otpResponses);
        else if (p.equals("v5/logs")) recordForUser(ex, logs);
        else if (p.equals("v5/migration_status")) migrationStatus(ex);
        else if (p.equals("v3/syncstore")) syncStore(ex);
        else if (p.equals("v5/reset")) reset(ex);
        else if (p.equals("v5/licenses")) licenses(ex);
        else return false;
        return true;
    }

    /** {"status","statusCode","success_code"} plus data when given. */
    private static void answer(HttpExchange ex, int code, String success, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", code < 300 ? "ok" : "error");
        body.addProperty("statusCode", code);
        body.addProperty("success_code", success);
        if (data != null) body.add("data", data);
        sendJson(ex, code, body);
    }

    /** The e-mail of the Connect account holding an oe_token found anywhere in the body. */
    private String emailOfConnectToken(JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                String inner = emailOfConnectToken(v.getAsJsonObject());
                if (inner != null) return inner;
            } else if (v.isJsonPrimitive()) {
                ConnectService.User u = connect.userOfToken(v.getAsString());
                if (u != null && u.email() != null) return u.email().toLowerCase();
            }
        }
        return null;
    }

    /** The user record for the body's auth_token, else for its Connect token. */
    private JsonObject caller(JsonObject body) {
        String email = authTokens.get(String.valueOf(str(body, "auth_token")));
        if (email == null) email = emailOfConnectToken(body);
        return email == null ? null : users.get(email);
    }

    private JsonObject session(JsonObject user) {
        String token = newId().replace("-", "");
        authTokens.put(token, str(user, "email").toLowerCase());
        JsonObject data = new JsonObject();
        data.addProperty("auth_token", token);
        data.addProperty("password_hint", str(user, "password_hint"));
        data.add("user", user);
        return data;
    }

    private void register(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject u = obj(body, "user");
        String email = str(u, "email");
        String owner = emailOfConnectToken(body);
        if (email == null || !email.equalsIgnoreCase(owner)) { answer(ex, 401, "unauthorized", null); return; }
        if (user(email) != null) { answer(ex, 409, "user_exists", null); return; }
        JsonObject user = new JsonObject();
        user.addProperty("id", newId());
        user.addProperty("email", email);
        for (String k : new String[] {"key", "key2", "verify_key", "distinct_id", "password_hint"}) {
            user.addProperty(k, str(u, k));
        }
        user.addProperty("breach_check", true);
        user.addProperty("registration_date", Instant.now().toString());
        user.add("licenses", new JsonArray());
        users.put(email.toLowerCase(), user);
        answer(ex, 201, "successful", session(user));
    }

    private void updateUser(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject user = caller(body);
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        JsonObject u = obj(body, "user");
        if (u != null) for (Map.Entry<String, JsonElement> e : u.entrySet()) {
            if (!e.getValue().isJsonNull() && !e.getKey().equals("email") && !e.getKey().equals("id")) user.add(e.getKey(), e.getValue());
        }
        answer(ex, 200, "successful", session(user));
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject u = obj(body, "user_login");
        String email = str(u, "email");
        String owner = emailOfConnectToken(body);
        if (owner == null || (email != null && !email.equalsIgnoreCase(owner))) { answer(ex, 401, "unauthorized", null); return; }
        JsonObject user = users.get(owner);
        // a Connect account without a vault yet: 401 sends the app to the vault set-up
        if (user == null) answer(ex, 401, "user_not_found", null);
        else answer(ex, 200, "successful", session(user));
    }

    private void validateSession(HttpExchange ex, String token) throws IOException {
        if (users.containsKey(String.valueOf(authTokens.get(token)))) answer(ex, 200, "successful", null);
        else answer(ex, 401, "unauthorized", null);
    }

    private void distinctId(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject user = caller(body);
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        if (str(body, "distinct_id") != null) user.addProperty("distinct_id", str(body, "distinct_id"));
        JsonObject data = new JsonObject();
        data.addProperty("auth_token", str(body, "auth_token"));
        data.addProperty("distinct_id", str(user, "distinct_id"));
        answer(ex, 200, "successful", data);
    }

    private void fetchUser(HttpExchange ex) throws IOException {
        JsonObject user = caller(json(ex));
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        JsonObject data = new JsonObject();
        data.add("user", user);
        answer(ex, 200, "successful", data);
    }

    /** Bytes used = the S3 objects stored with credentials issued to this user. */
    private void storageUsage(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject user = caller(body);
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        ConnectService.User account = connect.account(str(user, "email"));
        JsonObject data = new JsonObject();
        data.addProperty("bytes_limit", storageLimitBytes);
        data.addProperty("bytes_used", account == null ? 0 : s3.bytesOwnedBy(account.id));
        answer(ex, 200, "successful", data);
    }

    private void recordForUser(HttpExchange ex, List<JsonObject> into) throws IOException {
        JsonObject body = json(ex);
        JsonObject user = caller(body);
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        body.addProperty("stub_user_email", str(user, "email"));
        into.add(body);
        answer(ex, 200, "successful", null);
    }

    private void migrationStatus(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        JsonObject user = caller(body);
        if (user == null) { answer(ex, 401, "unauthorized", null); return; }
        JsonObject old = obj(user, "migration_status");
        JsonObject status = new JsonObject();
        status.addProperty("status", str(obj(body, "data"), "value"));
        status.addProperty("updated_at", Instant.now().toString());
        status.addProperty("attempts", old == null || !old.has("attempts") ? 1 : old.get("attempts").getAsInt() + 1);
        user.add("migration_status", status);
        answer(ex, 200, "successful", null);
    }

    /** GET v3/syncstore?auth_token=: the Cognito settings of a user of the old cloud; 404 for others. */
    private void syncStore(HttpExchange ex) throws IOException {
        String email = authTokens.get(String.valueOf(query(ex).get("auth_token")));
        if (email == null) { answer(ex, 401, "unauthorized", null); return; }
        CognitoService.Identity identity = cognito == null ? null : cognito.identityOf(email);
        if (identity == null) answer(ex, 404, "not_found", null);
        else answer(ex, 200, "successful", identity.syncStore());
    }

    /** Records the request and forgets the user's record, so a new vault can be set up. */
    private void reset(HttpExchange ex) throws IOException {
        JsonObject body = json(ex);
        String email = emailOfConnectToken(body);
        if (email == null) { answer(ex, 401, "unauthorized", null); return; }
        body.addProperty("stub_user_email", email);
        body.addProperty("stub_time", Instant.now().toString());
        resets.add(body);
        users.remove(email);
        authTokens.values().removeIf(email::equals);
        answer(ex, 200, "successful", null);
    }

    /** The licence service is not available here: every request is recorded and refused. */
    private void licenses(HttpExchange ex) throws IOException {
        licenseRequests.add(json(ex));
        answer(ex, 403, "license_refused", null);
    }

    private void dashboard(HttpExchange ex) throws IOException {
        if (connect.userOfToken(bearer(ex)) == null) { ConnectService.apiError(ex, 401, "401", "unknown token"); return; }
        Map<String, String> q = query(ex);
        String host = ex.getRequestHeaders().getFirst("Host");
        String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://";
        JsonObject attrs = new JsonObject();
        attrs.addProperty("url", scheme + host + q.getOrDefault("filter[section]", "/") + "?language=" + q.getOrDefault("filter[language]", "en"));
        JsonObject data = new JsonObject();
        data.addProperty("type", "dashboard-urls");
        data.add("attributes", attrs);
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        sendJson(ex, 200, doc);
    }

    /** GET: every mapping; POST {domains:[..], packages:[{name, signature}]}: the ones matching. */
    private void domainMappings(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { sendJson(ex, 200, domainMappings); return; }
        JsonObject body = json(ex);
        JsonArray found = new JsonArray();
        for (JsonElement e : domainMappings) {
            JsonObject mapping = e.getAsJsonObject();
            if (matches(body, "domains", mapping, "domain") || matches(body, "packages", mapping, "name")) found.add(mapping);
        }
        sendJson(ex, 200, found);
    }

    private static boolean matches(JsonObject body, String list, JsonObject mapping, String key) {
        if (!body.has(list) || !mapping.has(list)) return false;
        for (JsonElement asked : body.getAsJsonArray(list)) {
            String value = asked.isJsonObject() ? str(asked.getAsJsonObject(), key) : asked.getAsString();
            for (JsonElement known : mapping.getAsJsonArray(list)) {
                String k = known.isJsonObject() ? str(known.getAsJsonObject(), key) : known.getAsString();
                if (k != null && k.equalsIgnoreCase(value)) return true;
            }
        }
        return false;
    }
}
