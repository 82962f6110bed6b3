/*
 * HaltException carries a status and an optional body from a filter or route out to SparkHandler,
 * which applies them. Nothing after the throw runs for that request, and that includes the after
 * filters.
 */
package spark.internal;

/**
 * Thrown by SparkApi.halt to end a request at once with the given status and body.
 */
public class HaltException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    private final String body;

    public HaltException() {
        // Ends the request with 200 and leaves the response's body as it is.
        this(200, null);
    }

    public HaltException(int statusCode) {
        this(statusCode, null);
    }

    public HaltException(String body) {
        // Sets the body with status 200, even if a filter had set another status.
        this(200, body);
    }

    public HaltException(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * @return the status to send, 200 when none was given
     */
    public int statusCode() {
        return statusCode;
    }

    /**
     * @return the body to send, or null to keep the response's body
     */
    public String body() {
        return body;
    }
}
