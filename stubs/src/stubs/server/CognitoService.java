package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the old cloud the app migrates from: Amazon Cognito as the AWS SDK reaches it
 * (CognitoCachingCredentialsProvider, CognitoSyncManager / Dataset.synchronize). STS
 * AssumeRoleWithWebIdentity (host sts.amazonaws.com) trades the OpenID token that the app's API
 * hands out (v3/syncstore, {@link AppApiService}) for session keys; Cognito Sync ListRecords
 * (identitypools/{pool}/identities/{id}/datasets/{name}/records, signed with those keys) answers
 * a dataset's records. Users of the old cloud are made with {@link #addUser}; all is in memory.
 */
public class CognitoService extends Service {

    public static final String REGION = "us-east-1";
    public static final String POOL = REGION + ":00000000-0000-0000-0000-0000000000aa";

    /** One identity of the old cloud: its id, the token the app's API gives out, its datasets. */
    public static final class Identity {
        public final String email;
        public final String id = REGION + ":" + newId();
        public final String token = newId().replace("-", "");
        /** dataset name -> record key -> value. */
        public final Map<String, Map<String, String>> datasets = new ConcurrentHashMap<>();

        Identity(String email) {
            this.email = email;
        }

        /** The "data" of v3/syncstore: where and as whom the app reaches this identity. */
        JsonObject syncStore() {
            JsonObject data = new JsonObject();
            data.addProperty("manager", "cognito");
            data.addProperty("region", REGION);
            data.addProperty("account_id", "000000000000");
            data.addProperty("identity_pool_id", POOL);
            data.addProperty("provider_name", "login.stub.legacy");
            data.addProperty("role_arn", "arn:aws:iam::000000000000:role/stub-sync");
            data.addProperty("user_files_bucket", "example-pwm-user-files-prod");
            data.addProperty("token", token);
            data.addProperty("identity_id", id);
            data.addProperty("user_id", email);
            return data;
        }
    }

    private final Map<String, Identity> byEmail = new ConcurrentHashMap<>();
    /** Access key id issued by STS -> the identity it was issued to. */
    private final Map<String, Identity> byAccessKey = new ConcurrentHashMap<>();

    /** Makes [email] a user of the old cloud (an identity with no records yet). */
    public Identity addUser(String email) {
        return byEmail.computeIfAbsent(email.toLowerCase(), Identity::new);
    }

    /** The identity of a user of the old cloud, or null. */
    public Identity identityOf(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase());
    }

    @Override
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("identitypools/")) {
            listRecords(ex, path.split("/"));
            return true;
        }
        Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
        if ("AssumeRoleWithWebIdentity".equals(form.get("Action"))) {
            assumeRole(ex, form);
            return true;
        }
        return false;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** STS: a known token gets session keys for an hour; others the AccessDenied error. */
    private void assumeRole(HttpExchange ex, Map<String, String> form) throws IOException {
        Identity identity = null;
        for (Identity i : byEmail.values()) if (i.token.equals(form.get("WebIdentityToken"))) identity = i;
        if (identity == null) {
            send(ex, 403, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>AccessDenied</Code>"
                    + "<Message>Not authorized</Message></Error><RequestId>" + newId() + "</RequestId></ErrorResponse>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = "ASIA" + newId().replace("-", "").substring(0, 16).toUpperCase();
        byAccessKey.put(key, identity);
        String expires = DateTimeFormatter.ISO_INSTANT.format(Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS));
        String xml = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult><Credentials>"
                + "<SessionToken>" + newId().replace("-", "") + "</SessionToken>"
                + "<SecretAccessKey>" + newId().replace("-", "") + "</SecretAccessKey>"
                + "<Expiration>" + expires + "</Expiration>"
                + "<AccessKeyId>" + key + "</AccessKeyId></Credentials>"
                + "<SubjectFromWebIdentityToken>" + identity.id + "</SubjectFromWebIdentityToken>"
                + "<AssumedRoleUser><Arn>" + form.get("RoleArn") + "/" + form.get("RoleSessionName") + "</Arn>"
                + "<AssumedRoleId>" + key + ":" + form.get("RoleSessionName") + "</AssumedRoleId></AssumedRoleUser>"
                + "</AssumeRoleWithWebIdentityResult><ResponseMetadata><RequestId>" + newId()
                + "</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>";
        send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Cognito Sync ListRecords of identitypools/{pool}/identities/{id}/datasets/{name}/records. */
    private void listRecords(HttpExchange ex, String[] parts) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        int at = auth.indexOf("Credential=");
        Identity identity = at < 0 ? null : byAccessKey.get(auth.substring(at + 11).split("/")[0]);
        String id = parts.length > 3 ? URLDecoder.decode(parts[3], StandardCharsets.UTF_8) : "";
        if (identity == null || !identity.id.equals(id) || parts.length < 7 || !ex.getRequestMethod().equals("GET")) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Access to Identity '" + id + "' is forbidden.");
            ex.getResponseHeaders().set("x-amzn-ErrorType", "NotAuthorizedException");
            sendJson(ex, 403, error);
            return;
        }
        Map<String, String> records = identity.datasets.getOrDefault(URLDecoder.decode(parts[5], StandardCharsets.UTF_8), Map.of());
        JsonArray list = new JsonArray();
        double now = Instant.now().getEpochSecond();
        for (Map.Entry<String, String> r : records.entrySet()) {
            JsonObject record = new JsonObject();
            record.addProperty("Key", r.getKey());
            record.addProperty("Value", r.getValue());
            record.addProperty("SyncCount", 1);
            record.addProperty("LastModifiedDate", now);
            record.addProperty("DeviceLastModifiedDate", now);
            record.addProperty("LastModifiedBy", identity.id);
            list.add(record);
        }
        JsonObject answer = new JsonObject();
        answer.add("Records", list);
        answer.addProperty("Count", list.size());
        answer.addProperty("DatasetSyncCount", records.isEmpty() ? 0 : 1);
        answer.addProperty("LastModifiedBy", identity.id);
        answer.add("MergedDatasetNames", new JsonArray());
        answer.addProperty("DatasetExists", !records.isEmpty());
        answer.addProperty("DatasetDeletedAfterRequestedSyncCount", false);
        answer.addProperty("SyncSessionToken", newId());
        send(ex, 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
