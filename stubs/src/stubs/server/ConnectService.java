/*
 * Dispatches v2/ paths to handlers that read and write in-memory maps of users, devices, app
 * instances and sessions, and reply with JSON:API documents or OAuth-style error objects. A
 * session is one access/refresh token pair indexed in both byAccess and byRefresh, and the refresh
 * grant and logout remove a pair from both maps. Most routes go through withSession, which turns
 * the bearer token into its session or replies 401. A client_credentials grant makes an anonymous
 * user, and updateUser later gives it an e-mail and a password. After that, a password grant can
 * sign in to that account and moves the calling session's device over to it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Connect API, the sign-in service of com.brarilia.connect.ConnectApi (paths
 * v2/oauth, v2/logout, v2/devices, v2/devices/{id} (PUT), v2/my-device, v2/app-instances, v2/app-events, v2/me, v2/users,
 * v2/ping, v2/transactions; JSON:API documents of api.model). It keeps users (anonymous ones and
 * e-mail accounts with their passwords), devices, app instances and the tokens it issued, and
 * answers from them. Tokens are JWT-shaped so the app can read their "aguid" (user id) claim.
 */
public class ConnectService extends Service {

    /** One user: its id (the aguid), attributes as sent (never the password), its password. */
    public static final class User {
        public final String id = newId();
        public final JsonObject attributes = new JsonObject();
        volatile String password;
        public int verificationEmailsSent;

        public String email() {
            return str(attributes, "email");
        }
    }

    /** One issued token pair, bound to a user and (once registered) a device. */
    static final class Session {
        String access, refresh, userId, deviceId, grantType;
        volatile boolean expired;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Device id -> {"id","user","attributes"}. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** App-instance id -> resource object as returned. */
    public final Map<String, JsonObject> appInstances = new ConcurrentHashMap<>();
    public final List<JsonObject> appEvents = new CopyOnWriteArrayList<>();
    public final List<JsonObject> transactions = new CopyOnWriteArrayList<>();
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();

    /** Country reported by v2/ping (header x-brarilia-country-code). */
    public volatile String countryCode = "US";
    /** When true, ping answers 403, as the IP check does for an embargoed (restricted) country. */
    public volatile boolean restrictedCountry;

    /** The account registered with this e-mail, or null. */
    public User account(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email())) return u;
        }
        return null;
    }

    /** What the link in the confirmation e-mail does: marks the account's e-mail confirmed (gdpr_confirm). */
    public void confirmEmail(String email) {
        account(email).attributes.addProperty("gdpr_confirm", Instant.now().toString());
    }

    /**
     * Lets the account's access tokens run out, as their hour passing does; with refreshToo its
     * refresh tokens are no longer accepted either.
     */
    public void expireTokens(String email, boolean refreshToo) {
        String id = account(email).id;
        for (Session s : byAccess.values()) if (s.userId.equals(id)) s.expired = true;
        if (refreshToo) byRefresh.values().removeIf(s -> s.userId.equals(id));
    }

    /** The user a live access token was issued to, or null. */
    public User userOfToken(String accessToken) {
        Session s = accessToken == null ? null : byAccess.get(accessToken);
        return s == null ? null : users.get(s.userId);
    }

    /** Number of live tokens of a user (0 after logout). */
    public int liveTokens(String userId) {
        int n = 0;
        for (Session s : byAccess.values()) if (s.userId.equals(userId)) n++;
        return n;
    }

    @Override
    boolean handle(HttpExchange ex, String path) throws IOException {
        String m = ex.getRequestMethod();
        if (!path.startsWith("v2/")) return false;
        String p = path.substring(3);
        if (p.equals("oauth") && m.equals("POST")) oauth(ex);
        else if (p.equals("logout")) logout(ex);
        else if (p.equals("ping")) ping(ex);
        else if (p.equals("devices") && m.equals("POST")) withSession(ex, s -> postDevice(ex, s));
        else if (p.equals("my-device")) withSession(ex, s -> myDevice(ex, s));
        else if (p.startsWith("devices/") && m.equals("PUT")) putHardwareId(ex, p.substring(8));
        else if (p.equals("app-instances") && m.equals("GET")) withSession(ex, s -> listInstances(ex));
        else if (p.equals("app-instances") && m.equals("POST")) withSession(ex, s -> putInstance(ex, newId()));
        else if (p.startsWith("app-instances/") && m.equals("PUT")) withSession(ex, s -> putInstance(ex, p.substring(14)));
        else if (p.equals("app-events") && m.equals("POST")) withSession(ex, s -> record(ex, appEvents));
        else if (p.equals("transactions") && m.equals("POST")) withSession(ex, s -> transaction(ex, s));
        else if (p.equals("me") && m.equals("GET")) withSession(ex, s -> sendJson(ex, 200, userDoc(users.get(s.userId))));
        else if ((p.equals("me") && m.equals("PUT")) || (p.equals("users") && m.equals("POST"))) withSession(ex, s -> updateUser(ex, s));
        else return false;
        return true;
    }

    interface SessionCall {
        void run(Session s) throws IOException;
    }

    private void withSession(HttpExchange ex, SessionCall call) throws IOException {
        Session s = byAccess.get(String.valueOf(bearer(ex)));
        if (s != null && s.expired) {
            error(ex, 401, "expired_token", "the access token has expired");
        } else if (s == null) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalidated_token");
            err.addProperty("error_description", "unknown or revoked access token");
            sendJson(ex, 401, err);
        } else {
            call.run(s);
        }
    }

    private void oauth(HttpExchange ex) throws IOException {
        JsonObject grant = json(ex);
        String type = String.valueOf(str(grant, "grant_type"));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Session current = byAccess.get(String.valueOf(bearer(ex)));
        Session issued;
        switch (type) {
            case "client_credentials": {
                if (!auth.startsWith("Basic ")) { error(ex, 401, "invalid_client", "client credentials required"); return; }
                User anonymous = new User();
                users.put(anonymous.id, anonymous);
                issued = issue(anonymous.id, null, type);
                break;
            }
            case "refresh_token": {
                Session old = byRefresh.remove(String.valueOf(str(grant, "refresh_token")));
                if (old == null) { error(ex, 400, "invalid_grant", "unknown refresh token"); return; }
                byAccess.remove(old.access);
                issued = issue(old.userId, old.deviceId, old.grantType);
                break;
            }
            case "authorization_code": {
                if (current == null) { error(ex, 401, "invalid_client", "bearer token required"); return; }
                issued = issue(current.userId, current.deviceId, type);
                break;
            }
            case "password": {
                if (current == null) { error(ex, 401, "invalid_client", "bearer token required"); return; }
                User account = account(str(grant, "username"));
                String pwd = str(grant, "password");
                if (account == null || account.password == null || !account.password.equals(pwd)) {
                    apiError(ex, 400, "invalid_credentials", "Wrong e-mail address or password");
                    return;
                }
                if (current.deviceId != null) devices.get(current.deviceId).addProperty("user", account.id);
                issued = issue(account.id, current.deviceId, type);
                break;
            }
            default:
                // Google, Facebook and Apple tokens can't be checked here: such sign-ins are refused.
                apiError(ex, 400, "invalid_credentials", "sign-in with " + type + " is not available");
                return;
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", issued.access);
        token.addProperty("refresh_token", issued.refresh);
        // expires_in and the exp claim both say one hour, but nothing here checks the clock. An
        // access token stays usable until expireTokens marks it, a refresh replaces it or logout
        // removes it.
        token.addProperty("expires_in", 3600);
        token.addProperty("token_type", "bearer");
        token.addProperty("scope", "");
        token.addProperty("device_token", issued.deviceId == null ? "" : issued.deviceId);
        token.addProperty("grant_type", type);
        sendJson(ex, 200, token);
    }

    private Session issue(String userId, String deviceId, String grantType) {
        Session s = new Session();
        s.userId = userId;
        s.deviceId = deviceId;
        s.grantType = grantType;
        s.access = jwt(userId);
        s.refresh = jwt(userId);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    /** A JWT-shaped token (unsigned): header.body.id, body {aguid, cat, exp, jti}. */
    private static String jwt(String userId) {
        long now = System.currentTimeMillis() / 1000;
        String body = "{\"aguid\":\"" + userId + "\",\"cat\":" + now + ",\"exp\":" + (now + 3600) + ",\"jti\":\"" + newId() + "\"}";
        Base64.Encoder b64 = Base64.getEncoder();
        // The JWT standard encodes each part as unpadded base64url. These parts are standard
        // Base64 with '=' padding, so a strict JWT decoder may reject them, and the third part is
        // a random id rather than a signature.
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "." + newId().replace("-", "");
    }

    private void logout(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Session a = byAccess.remove(String.valueOf(q.get("access_token")));
        Session r = byRefresh.remove(String.valueOf(q.get("refresh_token")));
        if (a != null) byRefresh.remove(a.refresh);
        if (r != null) byAccess.remove(r.access);
        sendJson(ex, 200, "{}");
    }

    private void ping(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("x-brarilia-country-code", countryCode);
        if (restrictedCountry) apiError(ex, 403, "403", "restricted country");
        else sendJson(ex, 200, "{}");
    }

    private void postDevice(HttpExchange ex, Session s) throws IOException {
        JsonObject data = obj(json(ex), "data");
        JsonObject device = new JsonObject();
        device.addProperty("id", newId());
        device.addProperty("user", s.userId);
        JsonObject attrs = obj(data, "attributes");
        device.add("attributes", attrs == null ? new JsonObject() : attrs);
        devices.put(str(device, "id"), device);
        s.deviceId = str(device, "id");
        sendJson(ex, 201, deviceDoc(device));
    }

    /** PUT v2/devices/{id}?access_token=: {"hardware_id"} becomes the device's; answers {"id"}. */
    private void putHardwareId(HttpExchange ex, String id) throws IOException {
        Session s = byAccess.get(String.valueOf(query(ex).get("access_token")));
        JsonObject device = devices.get(id);
        if (s == null || s.expired) { apiError(ex, 401, "401", "access_token missing or not accepted"); return; }
        if (device == null) { apiError(ex, 404, "404", "no such device"); return; }
        device.getAsJsonObject("attributes").addProperty("hardware_id", str(json(ex), "hardware_id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        sendJson(ex, 200, answer);
    }

    private void myDevice(HttpExchange ex, Session s) throws IOException {
        JsonObject device = s.deviceId == null ? null : devices.get(s.deviceId);
        if (device == null) apiError(ex, 404, "404", "no device registered for this token");
        else sendJson(ex, 200, deviceDoc(device));
    }

    private static JsonObject deviceDoc(JsonObject device) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "devices");
        data.addProperty("id", str(device, "id"));
        data.add("attributes", device.get("attributes"));
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        return doc;
    }

    private void listInstances(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        JsonArray list = new JsonArray();
        for (JsonObject inst : appInstances.values()) {
            String device = relationId(inst, "device");
            String service = str(obj(inst, "attributes"), "service");
            if (q.containsKey("filter[device]") && !q.get("filter[device]").equals(device)) continue;
            if (q.containsKey("filter[app.service]") && service != null && !q.get("filter[app.service]").equals(service)) continue;
            list.add(inst);
        }
        JsonObject doc = new JsonObject();
        doc.add("data", list);
        sendJson(ex, 200, doc);
    }

    private static String relationId(JsonObject resource, String name) {
        return str(obj(obj(obj(resource, "relationships"), name), "data"), "id");
    }

    /** Creates (POST) or updates (PUT) an app instance, merging the attributes sent. */
    private void putInstance(HttpExchange ex, String id) throws IOException {
        JsonObject data = obj(json(ex), "data");
        JsonObject inst = appInstances.get(id);
        if (inst == null) {
            if (ex.getRequestMethod().equals("PUT")) { apiError(ex, 404, "404", "no such app instance"); return; }
            inst = new JsonObject();
            inst.addProperty("type", "app-instances");
            inst.addProperty("id", id);
            inst.add("attributes", new JsonObject());
            inst.add("relationships", new JsonObject());
            appInstances.put(id, inst);
        }
        merge(inst.getAsJsonObject("attributes"), obj(data, "attributes"));
        merge(inst.getAsJsonObject("relationships"), obj(data, "relationships"));
        JsonObject doc = new JsonObject();
        doc.add("data", inst);
        sendJson(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, doc);
    }

    private static void merge(JsonObject into, JsonObject from) {
        if (from == null) return;
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!e.getValue().isJsonNull()) into.add(e.getKey(), e.getValue());
        }
    }

    private void record(HttpExchange ex, List<JsonObject> into) throws IOException {
        into.add(json(ex));
        sendJson(ex, 201, "{}");
    }

    /** Purchases can't be confirmed by a store here: every transaction is recorded and refused. */
    private void transaction(HttpExchange ex, Session s) throws IOException {
        JsonObject t = json(ex);
        t.addProperty("user", s.userId);
        transactions.add(t);
        apiError(ex, 400, "21410", "purchase could not be validated");
    }

    /** POST v2/users and PUT v2/me: sets the token's user attributes; an e-mail makes an account. */
    private void updateUser(HttpExchange ex, Session s) throws IOException {
        JsonObject doc = json(ex);
        User user = users.get(s.userId);
        JsonObject attrs = obj(obj(doc, "data"), "attributes");
        String email = str(attrs, "email");
        User other = account(email);
        if (other != null && other != user) {
            apiError(ex, 409, "21111", "an account with this e-mail address already exists");
            return;
        }
        if (attrs != null) {
            String pwd = str(attrs, "password");
            if (pwd != null) user.password = pwd;
            attrs.remove("password");
            merge(user.attributes, attrs);
        }
        JsonObject meta = obj(doc, "meta");
        if (meta != null && "true".equals(str(meta, "send_verify_email"))) user.verificationEmailsSent++;
        // US trade-compliance check asked for at sign-up: requested now; the synchronous check
        // is answered at once (approved: this stand-in keeps no denied-party list).
        if (meta != null && "true".equals(str(meta, "check_ustc"))) {
            user.attributes.addProperty("status_us_compliance_requested", Instant.now().toString());
            if ("true".equals(str(meta, "check_ustc_synchronous"))) {
                user.attributes.addProperty("status_us_compliance_verified_date", Instant.now().toString());
                user.attributes.addProperty("status_us_compliance_approved", true);
            }
        }
        sendJson(ex, 200, userDoc(user));
    }

    private static JsonObject userDoc(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "users");
        data.addProperty("id", user.id);
        JsonObject attrs = user.attributes.deepCopy();
        if (user.email() != null && !attrs.has("state")) attrs.addProperty("state", "active");
        data.add("attributes", attrs);
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        return doc;
    }

    private static void error(HttpExchange ex, int code, String error, String description) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("error", error);
        err.addProperty("error_description", description);
        sendJson(ex, code, err);
    }

    /** JSON:API error list; code and title both carry the service's error code. */
    static void apiError(HttpExchange ex, int status, String code, String detail) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("status", String.valueOf(status));
        e.addProperty("code", code);
        e.addProperty("title", code);
        e.addProperty("detail", detail);
        JsonArray list = new JsonArray();
        list.add(e);
        JsonObject body = new JsonObject();
        body.add("errors", list);
        sendJson(ex, status, body);
    }

    /** E-mail addresses of the accounts registered so far. */
    public List<String> accounts() {
        List<String> list = new ArrayList<>();
        for (User u : users.values()) if (u.email() != null) list.add(u.email());
        return list;
    }
}
