/*
 * ServerOptionsTest runs each server option against a live JDK server through Http and checks the
 * raw responses. Every test starts through a fresh builder, and the server is stopped after each
 * test. Tests that start twice stop the first server themselves.
 */
package spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spark.Http.statusAndBody;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spark.server.JdkSparkServer;

class ServerOptionsTest {

    /**
     * Kept in a field so that the method run after each test can stop whatever server was started
     * last.
     */
    private Http http;

    private Http start(SparkBuilder builder) throws Exception {
        http = new Http(builder);
        // A route beside any static files, to show that routes are still served first.
        http.api.get("/route", (request, response) -> "route");
        http.api.get("/fail", (request, response) -> {
            // An exception with no handler mapped, so the server answers 500.
            throw new IllegalStateException("broken");
        });
        return http.start();
    }

    private static SparkBuilder builder() {
        return SparkBuilder.builder(JdkSparkServer.class);
    }

    @AfterEach
    void stop() {
        http.api.stop();
    }

    @Test
    void staticFilesFromTheClassPathBesideRoutes() throws Exception {
        start(builder().classpathFilesAt("/public"));
        String file = http.get("/hello.txt");
        assertEquals("200 hello from the class path\n", statusAndBody(file));
        // The JDK server normalizes header names, so "Content-Type" goes out as "Content-type".
        assertTrue(file.contains("Content-type: text/plain"), file);
        assertEquals("200 route", statusAndBody(http.get("/route")));
        // No route and no file, so the handler's 404 is sent.
        assertEquals("404 Not found", statusAndBody(http.get("/missing.txt")));
        // "/" resolves to the class path folder itself, which is skipped, so the answer is 404.
        assertEquals("404 Not found", statusAndBody(http.get("/")));
    }

    @Test
    void staticFilesFromAFolderOnDisk(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("page.html"), "<h1>disk</h1>");
        start(builder().externalStaticFilesAt(folder.toString()));
        String file = http.get("/page.html");
        assertEquals("200 <h1>disk</h1>", statusAndBody(file));
        assertTrue(file.contains("Content-type: text/html"), file);
        // The ".." path normalizes to outside the temporary folder, so the file beside it is not
        // served.
        assertEquals("404 Not found", statusAndBody(http.get("/../page.html")));
    }

    @Test
    void httpsWithTheFactorysContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/keystore.p12")) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so the client accepts the server's own
        // certificate.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        http = new Http(builder().secureContextFactory(() -> context));
        http.api.get("/route", (request, response) -> "secure");
        // The SSL socket factory is used only for requests; the readiness check in start connects
        // over plain TCP.
        http.start(context.getSocketFactory());
        assertEquals("200 secure", statusAndBody(http.get("/route")));
    }

    @Test
    void debugModeShowsTheStackTraceOfAnUnhandledException() throws Exception {
        String debug = statusAndBody(start(builder().debugMode(true)).get("/fail"));
        // A printed stack trace starts with the exception's class and message, followed by "\tat"
        // frames from the test's own package.
        assertTrue(debug.startsWith("500 java.lang.IllegalStateException: broken") && debug.contains("\tat spark."), debug);
        // Stops the first server before the second is built; the method run after each test stops
        // the second.
        http.api.stop();
        assertEquals("500 Internal server error", statusAndBody(start(builder().debugMode(false)).get("/fail")));
    }

    @Test
    void serverHeaderUnlessDisabled() throws Exception {
        // The name is JdkSparkServer's simple class name.
        assertTrue(start(builder()).get("/route").contains("\r\nServer: JdkSparkServer\r\n"));
        http.api.stop();
        // With the option set, no "Server" header is written.
        assertFalse(start(builder().disableServerHeader(true)).get("/route").contains("Server:"));
    }
}
