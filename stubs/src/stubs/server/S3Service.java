/*
 * Keeps objects in memory under "bucket/key" and answers the S3 calls the SDK makes, after mapping
 * each request's access key id to the Connect user that the credentials were issued for.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Amazon S3 as reached by the AWS SDK (AmazonS3Client / TransferUtility) with its
 * endpoint set to this machine: PUT, GET (with Range), HEAD and DELETE of objects, multipart
 * uploads, path-style ("/bucket/key") or virtual-host style ("bucket.s3.region.amazonaws.com").
 * Objects are kept in memory. Also stands in for the session-credentials service of
 * S3CredentialsClient ("credentials"), which issues the keys S3 then accepts, per Connect user.
 */
public class S3Service extends Service {

    /** One stored object. */
    public static final class S3Object {
        public final byte[] bytes;
        public final String etag, owner, contentType;
        public final Instant modified = Instant.now();

        S3Object(byte[] bytes, String etag, String owner, String contentType) {
            this.bytes = bytes;
            this.etag = etag;
            this.owner = owner;
            this.contentType = contentType;
        }
    }

    private final ConnectService connect;
    /** "bucket/key" -> object. */
    public final Map<String, S3Object> objects = new ConcurrentHashMap<>();
    /** Access key id -> Connect user id. */
    private final Map<String, String> accessKeys = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    S3Service(ConnectService connect) {
        this.connect = connect;
    }

    /** The object stored under bucket and key, or null. */
    public S3Object object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Total size of the objects uploaded with keys issued to this Connect user. */
    public long bytesOwnedBy(String userId) {
        long n = 0;
        for (S3Object o : objects.values()) if (userId.equals(o.owner)) n += o.bytes.length;
        return n;
    }

    /** Issues session credentials for a Connect user: {AccessKeyId, SecretAccessKey, SessionToken, Expiration}. */
    public JsonObject issueCredentials(String userId) {
        String keyId = "STUB" + newId().replace("-", "").substring(0, 16).toUpperCase();
        accessKeys.put(keyId, userId);
        JsonObject c = new JsonObject();
        c.addProperty("AccessKeyId", keyId);
        c.addProperty("SecretAccessKey", newId().replace("-", ""));
        c.addProperty("SessionToken", newId());
        c.addProperty("Expiration", DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusSeconds(3600)));
        return c;
    }

    @Override
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("credentials")) {
            ConnectService.User user = connect.userOfToken(bearer(ex));
            if (user == null) ConnectService.apiError(ex, 401, "401", "unknown token");
            else sendJson(ex, 200, issueCredentials(user.id));
            return true;
        }
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        int s3 = host.indexOf(".s3.");
        String bucket, key;
        if (s3 > 0 && host.endsWith(".amazonaws.com")) {
            bucket = host.substring(0, s3);
            key = path;
        } else {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        Matcher m = CREDENTIAL.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        // Only the access key id is looked up and the request signature is never checked, unlike
        // S3, which rejects a request whose signature does not match.
        String owner = m.find() ? accessKeys.get(m.group(1)) : null;
        if (owner == null) { error(ex, 403, "InvalidAccessKeyId", "The access key id is not known here."); return true; }
        Map<String, String> q = query(ex);
        // Any bucket name is accepted, unlike S3, which answers NoSuchBucket for a bucket that
        // does not exist.
        String name = bucket + "/" + key;
        switch (ex.getRequestMethod()) {
            case "PUT": put(ex, name, owner, q); break;
            case "POST": multipart(ex, bucket, key, owner, q); break;
            case "GET": case "HEAD": get(ex, objects.get(name)); break;
            case "DELETE": objects.remove(name); send(ex, 204, null, null); break;
            default: error(ex, 405, "MethodNotAllowed", ex.getRequestMethod());
        }
        return true;
    }

    private void put(HttpExchange ex, String name, String owner, Map<String, String> q) throws IOException {
        byte[] bytes = payload(ex);
        String etag = md5(bytes);
        if (q.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = uploads.get(q.get("uploadId"));
            if (parts == null) { error(ex, 404, "NoSuchUpload", "unknown upload id"); return; }
            parts.put(Integer.parseInt(q.get("partNumber")), bytes);
        } else {
            objects.put(name, new S3Object(bytes, etag, owner, ex.getRequestHeaders().getFirst("Content-Type")));
        }
        ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        send(ex, 200, null, null);
    }

    private void multipart(HttpExchange ex, String bucket, String key, String owner, Map<String, String> q) throws IOException {
        String xml;
        if (q.containsKey("uploads")) {
            String id = newId();
            uploads.put(id, new TreeMap<>());
            xml = "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>";
        } else if (q.containsKey("uploadId")) {
            // The CompleteMultipartUpload body is read and dropped, so all uploaded parts are
            // joined in part-number order, whereas S3 uses only the parts listed there and checks
            // their ETags.
            body(ex);
            Map<Integer, byte[]> parts = uploads.remove(q.get("uploadId"));
            if (parts == null) { error(ex, 404, "NoSuchUpload", "unknown upload id"); return; }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            ByteArrayOutputStream md5s = new ByteArrayOutputStream();
            for (byte[] part : parts.values()) {
                all.write(part);
                md5s.write(HexFormat.of().parseHex(md5(part)));
            }
            String etag = md5(md5s.toByteArray()) + "-" + parts.size();
            // The Content-Type given when the upload was started is not kept, unlike S3, which
            // stores it with the completed object.
            objects.put(bucket + "/" + key, new S3Object(all.toByteArray(), etag, owner, null));
            xml = "<CompleteMultipartUploadResult><Location>/" + bucket + "/" + key + "</Location><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>";
        } else {
            error(ex, 400, "InvalidRequest", "unsupported POST");
            return;
        }
        send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange ex, S3Object o) throws IOException {
        if (o == null) { error(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
        ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.modified.atZone(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] bytes = o.bytes;
        int code = 200;
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        // A suffix range such as bytes=-500 is ignored here and the whole object is sent with 200,
        // unlike S3, which returns the last 500 bytes.
        if (r.matches() && !r.group(1).isEmpty()) {
            int from = Integer.parseInt(r.group(1));
            int to = r.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(r.group(2)), bytes.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            bytes = Arrays.copyOfRange(bytes, from, Math.max(from, to + 1));
            code = 206;
        }
        if (ex.getRequestMethod().equals("HEAD")) ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        send(ex, code, o.contentType == null ? "application/octet-stream" : o.contentType, bytes);
    }

    /** The request body, with the SDK's aws-chunked framing ("size;chunk-signature=..\r\n data \r\n") removed. */
    private static byte[] payload(HttpExchange ex) throws IOException {
        byte[] raw = body(ex);
        String sha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        if (!sha.startsWith("STREAMING-")) return raw;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int eol = i;
            while (eol + 1 < raw.length && !(raw[eol] == '\r' && raw[eol + 1] == '\n')) eol++;
            String header = new String(raw, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(raw, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int code, String s3Code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code + "</Code><Message>" + message
                + "</Message></Error>";
        send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
