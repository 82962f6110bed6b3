/*
 * Code run on a request and response as a before or after filter.
 */
package spark;

public interface SparkFilter {

    void filter(SparkRequest request, SparkResponse response) throws Exception;

}
