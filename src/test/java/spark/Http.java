/*
 * Http binds the API to a port that was free a moment earlier, starts it, polls until it accepts
 * connections, then sends raw requests over a socket. Each socket is created with the factory
 * given to start, so TLS tests can pass an SSL factory.
 */
package spark;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import spark.server.JdkSparkServer;

/**
 * Test helper: builds and starts a SparkApi on 127.0.0.1 and a free port, and speaks plain
 * HTTP/1.1 to it over a socket, so that every method can be sent.
 */
final class Http {

    final int port;

    final SparkApi api;

    private SocketFactory sockets = SocketFactory.getDefault();

    Http(SparkBuilder builder) throws IOException {
        // Binding port 0 yields a free port, and the socket is closed again at once so the server
        // can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        api = builder.ipAddress("127.0.0.1").port(port).build();
    }

    Http() throws IOException {
        this(SparkBuilder.builder(JdkSparkServer.class));
    }

    /**
     * Starts the server and waits until it listens.
     */
    Http start(SocketFactory sockets) throws Exception {
        this.sockets = sockets;
        api.start();
        // Tries 101 times, 50 ms apart, so it gives up after about 5 seconds.
        for (int tries = 0; ; tries++) {
            // A plain TCP connect is enough to show that the port listens, even for HTTPS.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return this;
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    Http start() throws Exception {
        return start(sockets);
    }

    /**
     * @param headers Header lines, each ending in "\r\n"
     * @return the whole response: status line, headers and body
     */
    String send(String method, String path, String headers, String body) throws IOException {
        try (Socket socket = sockets.createSocket("127.0.0.1", port)) {
            // "Connection: close" makes the server close the socket, which ends readAllBytes
            // below.
            socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String get(String path) throws IOException {
        return send("GET", path, "", "");
    }

    /**
     * @return the status code and the body, as "200 body"
     */
    static String statusAndBody(String response) {
        // Characters 9 to 11 follow "HTTP/1.1 ": "HTTP/1.1 200 OK" plus headers and a body of
        // "route" gives "200 route".
        return response.substring(9, 12) + " " + response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
