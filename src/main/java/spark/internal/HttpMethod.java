/*
 * Lower-case names, so SparkHandler's valueOf on the lower-cased request method finds them; a
 * method not listed here fails valueOf.
 */
package spark.internal;

/**
 * The HTTP methods a route can be mapped to, and before and after, which mark filters.
 */
public enum HttpMethod {
    get, post, put, patch, delete, head, trace, connect, options, before, after
}
