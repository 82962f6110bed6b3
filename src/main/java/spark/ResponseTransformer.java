/*
 * SparkHandler calls render with a route's non-null result and uses the returned text as the
 * response body.
 */
package spark;

/**
 * Turns a route's result into the response body.
 */
public interface ResponseTransformer {
    String render(Object model) throws Exception;
}
