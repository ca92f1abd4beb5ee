package stubs.server;

import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vault servers of com.lanretro.vault.OnlineVaultClient: the datastore v2 of
 * symoxygen.DatastoreClient ("api/datastore/v2/{userId}/{path}" GET, "api/datastore/v2/{userId}"
 * PUT, protobuf DataStoreV2.NodeList bodies). It keeps each user's nodes with a revision (the
 * ETag; the Range header asks for the changes since one) and the challenge the client sets with
 * X-Symc-Challenge-Update; reads are answered 401 with a challenge (a nonce AES-encrypted with
 * the challenge key the client registered) until the client sends the nonce back decrypted.
 * Also the account and challenge service of oxygen.client.OxygenClient ("api/1/users/key",
 * "api/1/users/{id}/key", "api/1/challenges/challenges/{id}/32"): each signed-in user (the "aguid"
 * of its bearer token) gets an entity id, the user id of its datastore. Push polling ("spoc/"):
 * {@link SpocService}, on the revisions kept here.
 */
public class VaultService extends Service {

    /** One user's datastore: nodes by path, the revision each was last written at, the challenge. */
    public static final class Store {
        public final TreeMap<String, DataStoreV2.Node> nodes = new TreeMap<>();
        final Map<String, Long> revisions = new TreeMap<>();
        public long revision;
        /** The last X-Symc-Challenge-Update challenge, as sent. */
        public volatile byte[] challenge;
        final Map<String, byte[]> pendingNonces = new ConcurrentHashMap<>();
    }

    public final Map<String, Store> stores = new ConcurrentHashMap<>();
    private final Map<String, String> datastoreTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger sessions = new AtomicInteger();
    private final Map<String, Long> entityIds = new ConcurrentHashMap<>();
    private final AtomicLong lastEntityId = new AtomicLong();
    private static final String DS = "api/datastore/v2/";
    private static final String ACCOUNTS = "api/1/";
    private final SpocService spoc = new SpocService(this);

    /** The vault library's properties pointing at a server root such as "http://127.0.0.1:1234/". */
    String properties(String base) {
        return "oxygen.ds.url=" + base + DS + "\n"
                + "oxygen.comm.url=" + base + "api/1\n"
                + "accountmanagement_url=" + base + "api/1\n"
                + "datastore_url=" + base + "api/1/datastores\n"
                + "datastoreV2_url=" + base + DS + "\n"
                + "challengeV2_url=" + base + "api/1/challenges\n"
                + "nks_url=" + base + "ksapi\n"
                + "spoc_url=" + base + "spoc\n"
                + "tenant_id=stub-tenant\n"
                + "oxygen.tenant.id=stub-tenant\n";
    }

    /** The store of a user, created empty when first asked for. */
    public Store store(String userId) {
        return stores.computeIfAbsent(userId, k -> new Store());
    }

    @Override
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith(ACCOUNTS)) return accounts(ex, path.substring(ACCOUNTS.length()));
        if (path.startsWith("spoc/")) return spoc.handle(ex, path);
        if (!path.startsWith(DS)) return false;
        String rest = path.substring(DS.length());
        int slash = rest.indexOf('/');
        String userId = slash < 0 ? rest : rest.substring(0, slash);
        Store store = store(userId);
        synchronized (store) {
            if (ex.getRequestMethod().equals("PUT")) write(ex, userId, store);
            else read(ex, userId, store, "/" + (slash < 0 ? "" : rest.substring(slash + 1)));
        }
        return true;
    }

    /** The users key (the caller's entity id) or a challenge registration; both set an authToken cookie. */
    private boolean accounts(HttpExchange ex, String path) throws IOException {
        boolean key = ex.getRequestMethod().equals("GET") && path.matches("users/([^/]+/)?key");
        boolean challenge = ex.getRequestMethod().equals("POST") && path.matches("challenges/challenges/\\d+/32");
        if (!key && !challenge) return false;
        String entityId = entityOf(ex);
        if (entityId == null || challenge && !path.split("/")[2].equals(entityId)) { send(ex, 401, null, null); return true; }
        if (challenge) {
            Accounts.ChallengeData data = Accounts.ChallengeData.parseFrom(body(ex));
            store(entityId).challenge = DataStoreV2.Challenge.newBuilder().setPublicKey(data.getPublicKey())
                    .setPrivateKey(data.getPrivateKey()).setSalt(data.getSalt()).build().toByteArray();
        }
        String token = newId();
        datastoreTokens.put(token, entityId);
        ex.getResponseHeaders().add("Set-Cookie", "authToken=" + token + "; Path=/");
        send(ex, 200, "application/x-protobuf", !key ? null
                : Accounts.EncryptionKey.newBuilder().setEntityId(Long.parseLong(entityId)).build().toByteArray());
        return true;
    }

    /** The caller's entity id: by the "aguid" claim of its bearer token, or by an authToken this service set. */
    private String entityOf(HttpExchange ex) {
        String bearer = bearer(ex);
        if (bearer == null) return datastoreTokens.get(String.valueOf(cookie(ex, "authToken")));
        String[] parts = bearer.split("\\.");
        if (parts.length < 2) return null;
        String body = new String(Base64.getMimeDecoder().decode(parts[1].replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
        String aguid = str(JsonParser.parseString(body).getAsJsonObject(), "aguid");
        return aguid == null ? null : String.valueOf(entityIds.computeIfAbsent(aguid, k -> lastEntityId.incrementAndGet()));
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String c : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    /** A DatastoreToken this service set, or the RegistrationToken (an authToken) of a vault being created. */
    private boolean hasToken(HttpExchange ex, String userId) {
        return userId.equals(datastoreTokens.get(String.valueOf(cookie(ex, "DatastoreToken"))))
                || userId.equals(datastoreTokens.get(String.valueOf(cookie(ex, "RegistrationToken"))));
    }

    private void grantToken(HttpExchange ex, String userId) {
        String token = newId();
        datastoreTokens.put(token, userId);
        ex.getResponseHeaders().add("Set-Cookie", "DatastoreToken=" + token + "; Path=/");
    }

    private void write(HttpExchange ex, String userId, Store store) throws IOException {
        String update = ex.getRequestHeaders().getFirst("X-Symc-Challenge-Update");
        boolean creating = update != null && (store.challenge == null || store.nodes.isEmpty());
        // A new challenge for a vault that has one (a password change) is taken only with the
        // answer to a challenge made under the registered key; else that challenge is sent (401).
        if (update != null && !creating && !solved(update, store)) { challenge(ex, userId, store, "/"); return; }
        if (!creating && !hasToken(ex, userId) && !answered(ex, store)) { sendNodes(ex, 401, DataStoreV2.NodeList.getDefaultInstance()); return; }
        if (update != null) store.challenge = Base64.getMimeDecoder().decode(URLDecoder.decode(update, StandardCharsets.UTF_8));
        DataStoreV2.NodeList list = DataStoreV2.NodeList.parseFrom(body(ex));
        store.revision++;
        for (DataStoreV2.Node node : list.getNodesList()) {
            if (node.getDeleted()) {
                for (String p : store.nodes.keySet().toArray(new String[0])) {
                    if (p.equals(node.getPath()) || p.startsWith(node.getPath() + "/")) store.revisions.put(p, store.revision);
                }
                store.nodes.keySet().removeIf(p -> p.equals(node.getPath()) || p.startsWith(node.getPath() + "/"));
                store.revisions.put(node.getPath(), store.revision);
                continue;
            }
            DataStoreV2.Node old = store.nodes.get(node.getPath());
            Map<String, DataStoreV2.Value> values = new TreeMap<>();
            if (old != null) for (DataStoreV2.Value v : old.getValuesList()) values.put(v.getName(), v);
            for (DataStoreV2.Value v : node.getValuesList()) values.put(v.getName(), v);
            store.nodes.put(node.getPath(), DataStoreV2.Node.newBuilder().setPath(node.getPath()).addAllValues(values.values()).build());
            store.revisions.put(node.getPath(), store.revision);
        }
        store.notifyAll();
        if (!hasToken(ex, userId)) grantToken(ex, userId);
        ex.getResponseHeaders().set("ETag", String.valueOf(store.revision));
        sendNodes(ex, 200, list);
    }

    private void read(HttpExchange ex, String userId, Store store, String path) throws IOException {
        if (store.nodes.isEmpty()) {
            // No vault: a single empty node at the root path.
            sendNodes(ex, 200, DataStoreV2.NodeList.newBuilder().addNodes(DataStoreV2.Node.newBuilder().setPath(path)).build());
            return;
        }
        if (!hasToken(ex, userId)) {
            if (!answered(ex, store)) { challenge(ex, userId, store, path); return; }
            grantToken(ex, userId);
        }
        long since = -1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            try {
                since = Long.parseLong(DataStoreV2.DatastoreRangeQuery.parseFrom(Base64.getMimeDecoder().decode(range)).getFromRevision());
            } catch (RuntimeException e) {
                since = -1;
            }
        }
        ex.getResponseHeaders().set("ETag", String.valueOf(store.revision));
        sendNodes(ex, since < 0 ? 200 : 206, changes(store, path, since));
    }

    /** Nodes under path written after revision since (all when since < 0), with deletions. */
    private static DataStoreV2.NodeList changes(Store store, String path, long since) {
        DataStoreV2.NodeList.Builder out = DataStoreV2.NodeList.newBuilder();
        for (Map.Entry<String, Long> e : store.revisions.entrySet()) {
            String p = e.getKey();
            if (!(p.equals(path) || p.startsWith(path + "/")) || e.getValue() <= since) continue;
            DataStoreV2.Node node = store.nodes.get(p);
            if (node != null) out.addNodes(node);
            else if (since >= 0) out.addNodes(DataStoreV2.Node.newBuilder().setPath(p).setDeleted(true));
        }
        return out.build();
    }

    /** 401 with the nodes and a challenge: a fresh nonce encrypted with the registered challenge key. */
    private void challenge(HttpExchange ex, String userId, Store store, String path) throws IOException {
        DataStoreV2.Challenge registered = store.challenge == null ? null : DataStoreV2.Challenge.parseFrom(store.challenge);
        byte[] key = registered == null ? null : bytesField(registered, "publicKey");
        if (key == null) { sendNodes(ex, 401, DataStoreV2.NodeList.getDefaultInstance()); return; }
        byte[] nonce = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(nonce);
        random.nextBytes(iv);
        String session = String.valueOf(sessions.incrementAndGet());
        byte[] encrypted;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            encrypted = aes.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        byte[] clientData = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, clientData, 16, encrypted.length);
        store.pendingNonces.put(session, nonce);
        DataStoreV2.Challenge.Builder c = DataStoreV2.Challenge.newBuilder().setClientData(ByteString.copyFrom(clientData))
                .setPrivateKey(registered.getPrivateKey()).setSalt(registered.getSalt());
        setField(c, "entityId", userId);
        setField(c, "sessionId", session);
        DataStoreV2.ChallengeList list = DataStoreV2.ChallengeList.newBuilder().addChallenges(c).build();
        ex.getResponseHeaders().set("X-Symc-Challenges",
                URLEncoder.encode(Base64.getEncoder().encodeToString(list.toByteArray()), StandardCharsets.UTF_8));
        sendNodes(ex, 401, changes(store, path, -1));
    }

    /** True when the request's X-Symc-Challenges carries a pending nonce, decrypted. */
    private static boolean answered(HttpExchange ex, Store store) throws IOException {
        String header = ex.getRequestHeaders().getFirst("X-Symc-Challenges");
        if (header == null) return false;
        DataStoreV2.ChallengeList list = DataStoreV2.ChallengeList.parseFrom(
                Base64.getMimeDecoder().decode(URLDecoder.decode(header, StandardCharsets.UTF_8)));
        for (DataStoreV2.Challenge c : list.getChallengesList()) {
            Object session = field(c, "sessionId");
            byte[] nonce = store.pendingNonces.get(String.valueOf(session));
            if (nonce != null && Arrays.equals(nonce, c.getDecryptedChallenge().toByteArray())) {
                store.pendingNonces.remove(String.valueOf(session));
                return true;
            }
        }
        return false;
    }

    /** True when the X-Symc-Challenge-Update challenge carries a pending nonce, decrypted, for its session. */
    private static boolean solved(String update, Store store) throws IOException {
        DataStoreV2.Challenge c = DataStoreV2.Challenge.parseFrom(
                Base64.getMimeDecoder().decode(URLDecoder.decode(update, StandardCharsets.UTF_8)));
        byte[] nonce = store.pendingNonces.remove(String.valueOf(field(c, "sessionId")));
        return nonce != null && Arrays.equals(nonce, c.getDecryptedChallenge().toByteArray());
    }

    /** Fields read and set by name, so the stand-in follows the schema's field types. */
    private static Object field(Message m, String name) {
        Descriptors.FieldDescriptor f = m.getDescriptorForType().findFieldByName(name);
        return f == null || !m.hasField(f) ? null : m.getField(f);
    }

    private static byte[] bytesField(Message m, String name) {
        Object v = field(m, name);
        return v instanceof ByteString ? ((ByteString) v).toByteArray() : null;
    }

    private static void setField(Message.Builder b, String name, String value) {
        Descriptors.FieldDescriptor f = b.getDescriptorForType().findFieldByName(name);
        if (f == null) return;
        switch (f.getJavaType()) {
            case LONG: b.setField(f, Long.parseLong(value)); break;
            case INT: b.setField(f, (int) Long.parseLong(value)); break;
            case STRING: b.setField(f, value); break;
            default: break;
        }
    }

    private static void sendNodes(HttpExchange ex, int code, DataStoreV2.NodeList list) throws IOException {
        send(ex, code, "application/x-protobuf", list.toByteArray());
    }
}
