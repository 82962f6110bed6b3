/*
 * Decides whether a route or filter applies by comparing HTTP methods, and for routes by comparing
 * the path pattern segment by segment. params does the path work both for matching and for
 * extracting the named parts. SparkHandler calls it again before running each entry.
 */
package spark.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import spark.RouteMatcher;

/**
 * Matches by method and path pattern. A path is read from its first '/', so whatever stands
 * before it (such as the '+' of SparkApi's all-paths filters) is not compared, and it is split on
 * '/' with empty segments left out. A literal segment matches itself, ":name" matches one
 * segment, and "*" or "*name" matches the rest, zero or more segments.
 */
public class DefaultRouteMatcher implements RouteMatcher {

    /**
     * Filters are chosen here only by phase; RouteRegistry.findFilters checks their path with
     * matchesRoute as a separate step.
     */
    @Override
    public boolean matchesFilter(HttpMethod filterMethod, String filterPath, HttpMethod operationMethod) {
        return filterMethod == operationMethod;
    }

    @Override
    public boolean matchesRoute(HttpMethod routeMethod, String routePath, HttpMethod operationMethod,
                                String operationPath) {
        // A non-null map from params means the path fits the pattern.
        return routeMethod == operationMethod && params(routePath, operationPath) != null;
    }

    /**
     * @return what each ":name" and "*name" of the pattern matched in the path, by name, or null
     * when the path does not match the pattern
     */
    public static Map<String, String> params(String routePath, String path) {
        // For the pattern "/a/:id" and the path "/a/7", pattern is [a, :id] and segments is [a,
        // 7].
        String[] pattern = segments(routePath);
        String[] segments = segments(path);
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            // A wildcard ends the comparison at once, so anything after it in the pattern is never
            // compared.
            if (pattern[i].startsWith("*")) {
                String rest = String.join("/", Arrays.copyOfRange(segments, Math.min(i, segments.length), segments.length));
                params.put(pattern[i].substring(1), rest);
                return params;
            }
            // The path ran out before the pattern did: ":id" against "/" fails here, because a
            // named segment needs a segment to match.
            if (i == segments.length) {
                return null;
            }
            if (pattern[i].startsWith(":")) {
                params.put(pattern[i].substring(1), segments[i]);
            } else if (!pattern[i].equals(segments[i])) {
                return null;
            }
        }
        // The whole pattern matched without a wildcard, so any extra path segment fails: "/a" does
        // not match "/a/b".
        return pattern.length == segments.length ? params : null;
    }

    private static String[] segments(String path) {
        return Arrays.stream(path.substring(path.indexOf('/') + 1).split("/"))
                .filter(segment -> !segment.isEmpty()).toArray(String[]::new);
    }
}
