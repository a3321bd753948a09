/*
 * Stand-in, not part of the app: the feed host (linux.do) and the update host (updates.example),
 * which cannot be reached here. An HTTPS server on 127.0.0.1:443 that serves the files of the
 * folder its caller names, by request path (/latest.rss, /update.json, /releases/...), and
 * answers 404 for anything else; or it answers every request through a handler its caller
 * gives. The build gives the JVM a hosts file that points both names at this machine, a
 * certificate for them (system property standin.keystore) and a trust store holding it, so the
 * app's own URLs reach this server unchanged.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn implements AutoCloseable {
    private final HttpsServer server;

    private HttpsStandIn(HttpsServer server) { this.server = server; }

    /** Serves {@code folder} on https://127.0.0.1:443 until closed. */
    public static HttpsStandIn start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        return start(exchange -> {
            try {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long size = Files.size(file);
                exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            } catch (IOException ignored) {
                // The client went away; nothing more to send.
            } finally {
                exchange.close();
            }
        });
    }

    /** Answers every request on https://127.0.0.1:443 with {@code handler} until closed. */
    public static HttpsStandIn start(HttpHandler handler) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return new HttpsStandIn(server);
    }

    @Override public void close() { server.stop(0); }
}
