package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for every outside service the app talks to, in one program listening on 127.0.0.1:
 * the Connect sign-in API ({@link ConnectService}), the app's own API ({@link AppApiService}),
 * the breach services ({@link BreachService}), S3 and its credentials service
 * ({@link S3Service}), the vault servers ({@link VaultService}) and the old cloud's Cognito
 * ({@link CognitoService}). A request is routed by the
 * host it was addressed to (the names the code uses), else by its path.
 *
 * <p>Run on its own: {@code java -cp <classpath> stubs.server.StubServer [port] [httpsPort]}
 * (default 18080, HTTPS only when a second port is given). In tests: {@code start(0)},
 * {@link #baseUrl()}, {@link #stop()}. Data files come from stubs/data (system property
 * stubs.data overrides).
 */
public class StubServer {

    /** Keystore with the self-signed certificate of the HTTPS listener (names: see the report). */
    public static final String KEYSTORE = "stub-server.p12";
    public static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

    public final ConnectService connect;
    public final S3Service s3;
    public final AppApiService appApi;
    public final BreachService breaches;
    public final VaultService vault;
    public final CognitoService cognito;
    private final Path dataDir;
    private final List<HttpServer> listeners = new ArrayList<>();
    private String baseUrl;

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        connect = new ConnectService();
        s3 = new S3Service(connect);
        appApi = new AppApiService(connect, s3, dataDir);
        breaches = new BreachService(dataDir);
        vault = new VaultService();
        cognito = new CognitoService();
        appApi.cognito = cognito;
    }

    /** Starts a plain HTTP listener on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
        server.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        return server;
    }

    /** Starts an HTTPS listener on 127.0.0.1:port for the same services (0 = a free port). */
    public static StubServer startHttps(int port) throws IOException {
        StubServer server = new StubServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
        server.addHttps(port);
        return server;
    }

    /** Adds an HTTPS listener on 127.0.0.1:port serving the same data; returns its port. */
    public int addHttps(int port) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        listen(https);
        return https.getAddress().getPort();
    }

    private void listen(HttpServer http) {
        http.createContext("/", this::route);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        if (baseUrl == null) {
            baseUrl = (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + "/";
        }
        listeners.add(http);
    }

    /**
     * An SSL context holding the server's key (server side) or trusting only its certificate
     * (client side, for tests: e.g. HttpsURLConnection.setDefaultSSLSocketFactory).
     */
    public SSLContext sslContext(boolean server) throws IOException {
        try (InputStream in = Files.newInputStream(dataDir.resolve(KEYSTORE))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, KEYSTORE_PASSWORD);
                ssl.init(kmf.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                ssl.init(null, tmf.getTrustManagers(), null);
            }
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Root URL of the first listener, e.g. "http://127.0.0.1:41234/". */
    public String baseUrl() {
        return baseUrl;
    }

    /** The port of the first listener. */
    public int port() {
        return listeners.get(0).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer http : listeners) http.stop(0);
        listeners.clear();
    }

    /**
     * The vault library's settings (ids.properties / app_default.properties keys) pointing at
     * this server: oxygen.ds.url, oxygen.comm.url, nks_url, spoc_url, accountmanagement_url,
     * datastore_url, datastoreV2_url, challengeV2_url, tenant_id.
     */
    public String vaultProperties() {
        return vault.properties(baseUrl);
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            boolean handled;
            if (host.startsWith("license.")) handled = appApi.handle(ex, path.replaceFirst("^api/", ""));
            else if (host.equals("haveibeenpwned.com") || host.equals("api.pwnedpasswords.com")) handled = breaches.handle(ex, path);
            else if (host.equals("breaches.vault.example")) handled = breaches.handle(ex, "breached-users/" + path);
            else if (host.equals("domains.vault.example")) handled = appApi.handle(ex, "domain-mappings/" + path.replaceFirst("^prod/", ""));
            else if (host.equals("static.vault.example")) handled = appApi.handle(ex, path);
            else if (host.equals("credentials.vault.example")) handled = s3.handle(ex, path.replaceFirst("^production/", ""));
            else if (host.equals("sts.amazonaws.com")) handled = cognito.handle(ex, path);
            else if (host.endsWith(".amazonaws.com")) handled = s3.handle(ex, path);
            else if (host.endsWith(".vendor.example")) handled = vault.handle(ex, path);
            else handled = byPath(ex, path);
            if (!handled) Service.sendText(ex, 404, "no stand-in for " + ex.getRequestMethod() + " " + host + "/" + path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Service.sendText(ex, 500, String.valueOf(e));
        }
    }

    /** Requests to this machine's own address: each service under its path. */
    private boolean byPath(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("identitypools/")) return cognito.handle(ex, path);
        if (String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("AWS4-")) return s3.handle(ex, path);
        if (vault.handle(ex, path)) return true;
        if (path.startsWith("api/v2/breaches") || path.startsWith("range/") || path.startsWith("breached-users/")) return breaches.handle(ex, path);
        if (path.startsWith("api/")) return appApi.handle(ex, path.substring(4));
        if (path.endsWith("dashboard-urls")) return appApi.handle(ex, "dashboard-urls");
        if (path.startsWith("domain-mappings") || path.equals("platform_versions_prod.json")) return appApi.handle(ex, path);
        if (path.equals("credentials")) return s3.handle(ex, path);
        if (path.startsWith("v2/")) return connect.handle(ex, path);
        return false;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        if (args.length > 1) System.out.println("HTTPS on port " + server.addHttps(Integer.parseInt(args[1])));
        System.out.println("Stand-in servers at " + server.baseUrl());
        System.out.println(server.vaultProperties());
    }
}
