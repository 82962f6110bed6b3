/*
 * JdkSparkServer calls sslContext once, when it starts, to serve HTTPS.
 */
package spark.server;

import javax.net.ssl.SSLContext;

/**
 * Gives the SSLContext a SparkServer serves HTTPS with.
 */
public interface SecureContextFactory {
    SSLContext sslContext() throws Exception;
}
