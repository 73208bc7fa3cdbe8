/*
 * Stand-in for the company portal, a server that can't be had here. It answers GET /api/status with
 * 200 over HTTPS on 127.0.0.1 and any other path with 404. It runs as its own process, as a
 * single-file program:
 *
 *     java stubs/portal/PortalStub.java PORT KEYSTORE
 *
 * KEYSTORE is the PKCS12 key store (password "changeit") that scripts/android-build.sh makes with
 * keytool for localhost and 127.0.0.1; a client trusts it through the JVM's trust store settings.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final char[] password = "changeit".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            final boolean status = "GET".equals(exchange.getRequestMethod())
                    && "/api/status".equals(exchange.getRequestURI().getPath());
            final byte[] body = (status ? "{\"status\":\"ok\"}" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Portal stand-in listening on https://127.0.0.1:" + port);
    }
}
