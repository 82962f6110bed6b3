/*
 * JdkSparkServer serves every path through one HttpServer context, plain or HTTPS depending on the
 * factory. Each exchange becomes a SparkRequest and a SparkResponse and goes to SparkHandler. When
 * no route matched, the server looks for a static file on the class path first and then in the
 * folder on disk. An exception that escapes becomes a 500 answer. start must run before stop does
 * anything.
 */
package spark.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import spark.SparkRequest;
import spark.SparkResponse;

/**
 * A SparkServer on the JDK's built-in com.sun.net.httpserver.
 */
public class JdkSparkServer extends SparkServer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * volatile, because start and stop may be called from different threads.
     */
    private volatile HttpServer server;

    private volatile ExecutorService executor;

    @Override
    public void start(SparkHandler handler) {
        try {
            // ipAddress and port come from SparkServerBuilder; a port of 0 lets the system pick
            // one.
            InetSocketAddress address = new InetSocketAddress(ipAddress, port);
            if (secureContextFactory == null) {
                // A backlog of 0 asks the JDK server for its system default.
                server = HttpServer.create(address, 0);
            } else {
                HttpsServer httpsServer = HttpsServer.create(address, 0);
                // sslContext is called once, here; if it throws, start fails with the
                // IllegalStateException below.
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(secureContextFactory.sslContext()));
                server = httpsServer;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the server on " + ipAddress + ":" + port, e);
        }
        // Contexts match by path prefix, so "/" takes every request path.
        server.createContext("/", exchange -> handle(handler, exchange));
        // A cached pool lets exchanges run at the same time, on threads that are reused once idle.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // Logs the bound port, which differs from the configured one when the configured port was
        // 0.
        logger.info("Listening on {}:{}", ipAddress, server.getAddress().getPort());
    }

    @Override
    public void stop() {
        if (server != null) {
            // stop(0) does not wait for open exchanges; shutdown lets tasks already running
            // finish.
            server.stop(0);
            executor.shutdown();
        }
    }

    private void handle(SparkHandler handler, HttpExchange exchange) throws IOException {
        // The exchange is closed on every path out, including the early return after a static
        // file.
        try (exchange) {
            // The path is already decoded, while the query is passed raw so that SparkRequest can
            // split it before decoding.
            String path = exchange.getRequestURI().getPath();
            SparkRequest request = new SparkRequest(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            SparkResponse response = new SparkResponse();
            try {
                if (!handler.handle(request, response)) {
                    // Only reached when SparkHandler left its 404; if no file is found, that 404
                    // is sent unchanged.
                    byte[] file = staticFile(path);
                    if (file != null) {
                        // The response object is reused, so headers set by before filters are sent
                        // with the file.
                        response.status(200);
                        response.type(contentType(path));
                        send(exchange, response, file);
                        return;
                    }
                }
            } catch (Exception e) {
                logger.error("Unhandled exception on " + path, e);
                // A fresh response drops any headers and body set before the failure.
                response = new SparkResponse();
                response.status(500);
                response.body(debugMode ? stackTrace(e) : "Internal server error");
            }
            String body = response.body();
            // A null body becomes zero bytes, which send treats as no body.
            send(exchange, response, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, SparkResponse response, byte[] body) throws IOException {
        for (Map.Entry<String, String> header : response.headers().entrySet()) {
            // set replaces a value of the same name that the JDK server already holds.
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (!serverHeaderDisabled) {
            // Uses the runtime class's simple name, so a subclass reports its own name.
            exchange.getResponseHeaders().set("Server", getClass().getSimpleName());
        }
        // An empty body or a HEAD request sends a length of -1, which tells the exchange that no
        // body follows.
        boolean noBody = body.length == 0 || exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(response.status(), noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * @return the bytes of the file (not a folder) at the path in the class path folder or, else,
     * in the folder on disk; null when neither has it
     */
    private byte[] staticFile(String path) throws Exception {
        if (classpathFolder != null) {
            // Class loader resource names have no leading '/': "/public" plus "/hello.txt" becomes
            // "public/hello.txt".
            URL url = getClass().getClassLoader().getResource((classpathFolder + path).replaceFirst("^/+", ""));
            // Only file: URLs are checked for folders, so a request for "/" does not read the
            // class path folder itself.
            if (url != null && !(url.getProtocol().equals("file") && Files.isDirectory(Path.of(url.toURI())))) {
                try (InputStream in = url.openStream()) {
                    return in.readAllBytes();
                }
            }
        }
        if (externalStaticFolder != null) {
            Path folder = Path.of(externalStaticFolder).toAbsolutePath().normalize();
            // The leading '/' is dropped so that resolve treats the rest as relative to the
            // folder; normalize then folds any "..".
            Path file = folder.resolve(path.substring(1)).normalize();
            // "/../page.html" normalizes to a path outside the folder, fails startsWith and falls
            // through to null.
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
        }
        return null;
    }

    private static String contentType(String path) {
        // Guessed from the file name's extension: "page.html" gives "text/html", and an unknown
        // extension gets the generic type.
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }

    private static String stackTrace(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
