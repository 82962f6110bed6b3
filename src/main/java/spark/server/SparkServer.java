/*
 * SparkServer holds the options SparkServerBuilder sets, for subclasses to read when they start
 * and serve. Subclasses must have a no-argument constructor.
 */
package spark.server;

/**
 * A server that runs each request through a SparkHandler. SparkServerBuilder creates it through
 * its no-argument constructor and sets the options below for it to use.
 */
public abstract class SparkServer {

    /**
     * Listens on all interfaces unless set.
     */
    protected String ipAddress = "0.0.0.0";

    protected int port = 4567;

    /**
     * A folder on disk whose files answer requests that no route matched, or null.
     */
    protected String externalStaticFolder;

    /**
     * A folder on the class path whose files answer requests that no route matched, or null.
     */
    protected String classpathFolder;

    /**
     * When true, the 500 answer to an exception that no handler took carries its stack trace.
     */
    protected boolean debugMode;

    /**
     * Makes the server speak HTTPS when set.
     */
    protected SecureContextFactory secureContextFactory;

    /**
     * When true, the "Server" response header is left out.
     */
    protected boolean serverHeaderDisabled;

    /**
     * Starts serving and returns once the server listens.
     */
    public abstract void start(SparkHandler handler);

    /**
     * Stops serving and frees the port.
     */
    public abstract void stop();

    /**
     * @return true when static files are served from the class path or from a folder
     */
    public boolean hasStaticContent() {
        // Either folder is enough to make SparkHandler report unmatched requests for a static
        // lookup.
        return externalStaticFolder != null || classpathFolder != null;
    }
}
