package com.galvilor.android.NTBLE;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the update server, which can't be had here: serves an update page over HTTPS on
 * 127.0.0.1 at /UpdateMessage.html (stubs/UpdateMessage.html unless a page is given); any other
 * path is 404. Its key, for 127.0.0.1, is made once by the JDK's keytool under target/, and this
 * JVM's HTTPS connections are set to trust it, as a phone trusts the real server's certificate.
 * Runs with Robolectric's Conscrypt off (the JDK's TLS needs the JDK's EC parameters).
 */
public class UpdateServer implements HttpHandler {
    private static final File KEYSTORE = new File("target/update-server.p12");
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final byte[] page;

    public UpdateServer(String page) throws Exception {
        this.page = (page != null ? page : new String(Files.readAllBytes(Paths.get("stubs/UpdateMessage.html")),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        SSLContext tls = tls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    private static SSLContext tls() throws Exception {
        if (!KEYSTORE.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "update", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "3650").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + KEYSTORE);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory ours = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        ours.init(keys, PASSWORD);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(ours.getKeyManagers(), trusted.getTrustManagers(), null);
        return tls;
    }

    /** The app's update address appUrl, its scheme kept, pointed at this server and path. */
    public String url(String appUrl, String path) {
        return appUrl.substring(0, appUrl.indexOf("://") + 3) + "127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void handle(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/UpdateMessage.html");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (found) out.write(page);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
