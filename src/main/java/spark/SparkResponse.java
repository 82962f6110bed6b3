/*
 * Collects the status, headers and body that filters, routes and exception handlers set, for the
 * server to send after SparkHandler returns. Each setter replaces the earlier value. Nothing is
 * written out until the server reads these values.
 */
package spark;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a route, filter or exception handler sets of the response; the SparkServer writes it out.
 */
public class SparkResponse {

    /**
     * Kept unless something sets another status; a halt without a status also leaves it at 200.
     */
    private int status = 200;

    /**
     * Keeps the order the headers were first set. Names are compared with their case, so
     * "content-type" and "Content-Type" are two separate entries.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private String body;

    /**
     * @param status The HTTP status code to send
     */
    public void status(int status) {
        this.status = status;
    }

    /**
     * @return the HTTP status code to send, 200 unless set
     */
    public int status() {
        return status;
    }

    /**
     * Sets a header, replacing an earlier value of the same name.
     *
     * @param name  The header's name
     * @param value The header's value
     */
    public void header(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @return the headers set so far, by name
     */
    public Map<String, String> headers() {
        // Returns the live map itself, so changes made through it change what is sent.
        return headers;
    }

    /**
     * @param contentType The Content-Type header's value
     */
    public void type(String contentType) {
        // Shares the "Content-Type" key with header, so whichever of the two is called last wins.
        header("Content-Type", contentType);
    }

    /**
     * @param body The body text to send
     */
    public void body(String body) {
        // A null body is sent as an empty body.
        this.body = body;
    }

    /**
     * @return the body text to send, or null when none is set
     */
    public String body() {
        return body;
    }

}
