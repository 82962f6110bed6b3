/*
 * Handles an exception for a request and response; registered per exception class.
 */
package spark;

public interface ExceptionHandler {
	void handle(Exception exception, SparkRequest request, SparkResponse response);
}
