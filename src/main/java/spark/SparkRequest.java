/*
 * Holds one request's method, decoded path, raw query, headers and body, and answers lookups on
 * them. The server fills it once per exchange. SparkHandler then resets the path parameters before
 * each filter and route it runs, so params reflects only the entry currently running. Query
 * parameters are not stored; each call parses the raw query string again.
 */
package spark;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a route, filter or exception handler reads of the request; built by the SparkServer from
 * its own request type.
 */
public class SparkRequest {

    private final String requestMethod;

    private final String pathInfo;

    private final String queryString;

    /**
     * Keys compare without case, so headers("accept") finds a header sent as "Accept". The
     * constructor copies the given map's entries in, so names added to or removed from the
     * caller's map afterwards do not show here.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final String body;

    /**
     * Stays null until setParams is first called, and is replaced rather than merged on each later
     * call.
     */
    private Map<String, String> params;

    /**
     * @param requestMethod The HTTP method, as sent
     * @param pathInfo      The decoded path
     * @param queryString   The raw query string, or null
     * @param headers       The request headers, by name
     * @param body          The request body
     */
    public SparkRequest(String requestMethod, String pathInfo, String queryString,
                        Map<String, List<String>> headers, String body) {
        this.requestMethod = requestMethod;
        this.pathInfo = pathInfo;
        this.queryString = queryString;
        this.headers.putAll(headers);
        this.body = body;
    }

    /**
     * @return the HTTP method, as sent (e.g. "GET")
     */
    public String requestMethod() {
        return requestMethod;
    }

    /**
     * @return the decoded path of the request
     */
    public String pathInfo() {
        return pathInfo;
    }

    /**
     * @param name The name after ':' or '*' in the route's path
     * @return what that part of the route's path matched, or null
     */
    public String params(String name) {
        // Before any setParams call, every name gives null.
        return params == null ? null : params.get(name);
    }

    /**
     * Called by SparkHandler before it runs a filter or route.
     *
     * @param params What the parts of the route's path matched, by name
     */
    public void setParams(Map<String, String> params) {
        // Each filter and route gets the matches of its own pattern, so a name a before filter saw
        // may be absent for the route.
        this.params = params;
    }

    /**
     * @param name The query parameter's name
     * @return the first decoded value of that query parameter, or null
     */
    public String queryParams(String name) {
        // The query is split first and each part decoded afterwards, so an encoded "%26" inside a
        // value stays part of that value.
        if (queryString != null) {
            for (String pair : queryString.split("&")) {
                // With a limit of 2, "a=b=c" gives name "a" and value "b=c"; "flag" with no '='
                // gives one part, and its value is "".
                String[] parts = pair.split("=", 2);
                // Names are decoded as well, so "my%20key" matches "my key"; the first pair that
                // matches wins, so "a=1&a=2" gives "1".
                if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                    return parts.length == 1 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * @param name The header's name, in any case
     * @return the header's values joined by ',', or null when it was not sent
     */
    public String headers(String name) {
        // A header sent twice, as "X: a" and "X: b", comes back as "a,b".
        List<String> values = headers.get(name);
        return values == null ? null : String.join(",", values);
    }

    /**
     * @return the request body as text
     */
    public String body() {
        return body;
    }

}
