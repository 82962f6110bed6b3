/*
 * Collects server settings and an optional RouteMatcher, then wires them into one SparkApi. Every
 * setter except routeMatcher forwards straight to the SparkServerBuilder; the matcher is held
 * until build. build() gives the SparkApi a built server, a fresh ExceptionMapper and a
 * RouteRegistry.
 */
package spark;

import spark.internal.DefaultRouteMatcher;
import spark.internal.ExceptionMapper;
import spark.server.SecureContextFactory;
import spark.server.SparkServer;
import spark.server.SparkServerBuilder;

public class SparkBuilder {

    /**
     * Created with the builder, so every build() call returns this same object and replaces its
     * server, mapper and registry.
     */
    private final SparkApi instance = new SparkApi();

    private final SparkServerBuilder serverBuilder;

    private RouteMatcher routeMatcher;

    private SparkBuilder(SparkServerBuilder serverBuilder) {
        this.serverBuilder = serverBuilder;
    }

    public SparkApi build() {
        this.instance.setServer(serverBuilder.build());
        this.instance.setExceptionMapper(new ExceptionMapper());
        // Falls back to DefaultRouteMatcher when none was set; setRouteMatcher makes a new
        // RouteRegistry, so routes added before a repeated build are dropped.
        this.instance.setRouteMatcher(routeMatcher == null ? new DefaultRouteMatcher() : routeMatcher);
        return this.instance;
    }

    public SparkBuilder externalStaticFilesAt(String folder) {
        this.serverBuilder.externalStaticFilesAt(folder);
        return this;
    }

    public SparkBuilder ipAddress(String ipAddress) {
        this.serverBuilder.ipAddress(ipAddress);
        return this;
    }

    public SparkBuilder port(int port) {
        this.serverBuilder.port(port);
        return this;
    }

    public SparkBuilder debugMode(boolean mode) {
        this.serverBuilder.setDebugMode(mode);
        return this;
    }

    public SparkBuilder classpathFilesAt(String folder) {
        this.serverBuilder.classpathFilesAt(folder);
        return this;
    }

    public SparkBuilder secureContextFactory(SecureContextFactory factory) {
        this.serverBuilder.secureContextFactory(factory);
        return this;
    }

    public SparkBuilder routeMatcher(RouteMatcher matcher) {
        this.routeMatcher = matcher;
        return this;
    }

    public SparkBuilder disableServerHeader(boolean disable) {
        this.serverBuilder.disableServerHeader(disable);
        return this;
    }

    /**
     * Server class selection is left to SparkServerBuilder.builder, which may throw
     * SparkBuilderException.
     */
    public static SparkBuilder builder(Class<? extends SparkServer> clazz) throws SparkBuilderException {
        return new SparkBuilder(SparkServerBuilder.builder(clazz));
    }

}
