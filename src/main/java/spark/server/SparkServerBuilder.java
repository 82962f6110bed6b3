/*
 * SparkServerBuilder instantiates a SparkServer subclass by reflection and then writes its
 * protected options directly, one setter per option. The same instance is changed by each setter
 * and returned by build.
 */
package spark.server;

import spark.SparkBuilderException;

/**
 * Creates a SparkServer of a given class and sets its options.
 */
public class SparkServerBuilder {

    /**
     * Created in builder, so every setter changes this one instance.
     */
    private final SparkServer server;

    private SparkServerBuilder(SparkServer server) {
        this.server = server;
    }

    /**
     * @param clazz A SparkServer class with a no-argument constructor
     * @throws SparkBuilderException when the class can't be created
     */
    public static SparkServerBuilder builder(Class<? extends SparkServer> clazz) throws SparkBuilderException {
        try {
            // A constructor that is missing, not accessible or that throws surfaces as a
            // ReflectiveOperationException and is wrapped in the SparkBuilderException.
            return new SparkServerBuilder(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new SparkBuilderException("Cannot create server " + clazz.getName(), e);
        }
    }

    /**
     * null turns disk files off.
     */
    public SparkServerBuilder externalStaticFilesAt(String folder) {
        server.externalStaticFolder = folder;
        return this;
    }

    public SparkServerBuilder ipAddress(String ipAddress) {
        server.ipAddress = ipAddress;
        return this;
    }

    /**
     * 0 lets the system choose a free port when the server starts.
     */
    public SparkServerBuilder port(int port) {
        server.port = port;
        return this;
    }

    public SparkServerBuilder setDebugMode(boolean mode) {
        server.debugMode = mode;
        return this;
    }

    public SparkServerBuilder classpathFilesAt(String folder) {
        server.classpathFolder = folder;
        return this;
    }

    public SparkServerBuilder secureContextFactory(SecureContextFactory factory) {
        server.secureContextFactory = factory;
        return this;
    }

    public SparkServerBuilder disableServerHeader(boolean disable) {
        server.serverHeaderDisabled = disable;
        return this;
    }

    /**
     * Returns the same instance on every call, so a setter called after build still changes that
     * server.
     */
    public SparkServer build() {
        return server;
    }
}
