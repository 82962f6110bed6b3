/*
 * Produces the result for a request and response, and may throw any exception.
 */
package spark;

public interface Route {
	Object handle(SparkRequest request, SparkResponse response) throws Exception;
}
