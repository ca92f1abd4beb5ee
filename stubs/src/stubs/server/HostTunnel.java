package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for this machine's name service and ports for the hosts the code names
 * (license.*.example, *.vendor.example, ...): an HTTP proxy on 127.0.0.1 that carries every
 * http(s) request for another host to the stand-in server, a CONNECT tunnel to its HTTPS listener
 * (whose certificate names those hosts), a plain request to its HTTP listener. {@link #install}
 * makes it the JVM's default ProxySelector (HttpURLConnection and OkHttp both ask it); requests to
 * 127.0.0.1 / localhost go direct. {@link #close} puts the previous selector back.
 */
public final class HostTunnel implements AutoCloseable {

    private final ServerSocket listener;
    private final int httpPort;
    private final int httpsPort;
    private final ProxySelector previous;

    private HostTunnel(int httpPort, int httpsPort) throws IOException {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        previous = ProxySelector.getDefault();
        Thread accept = new Thread(this::acceptLoop, "host-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /** Routes other hosts' http(s) requests to the server's HTTP and HTTPS ports. */
    public static HostTunnel install(int httpPort, int httpsPort) throws IOException {
        HostTunnel tunnel = new HostTunnel(httpPort, httpsPort);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.listener.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                String scheme = String.valueOf(uri.getScheme()).toLowerCase();
                boolean web = scheme.equals("http") || scheme.equals("https");
                if (!web || host == null || host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) {
                    return List.of(Proxy.NO_PROXY);
                }
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return tunnel;
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previous);
        listener.close();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread t = new Thread(() -> serve(client), "host-tunnel-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            String firstLine = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            boolean connect = firstLine.startsWith("CONNECT ");
            Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort);
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            } else {
                server.getOutputStream().write(head);
            }
            Thread up = new Thread(() -> pipe(in, server), "host-tunnel-up");
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request line and headers, up to and including the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new IOException("closed before the request head ended");
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toByteArray();
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
