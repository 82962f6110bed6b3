/*
 * RouteRegistry stores routes and filters in two lists, in the order they are added. The order
 * decides the outcome: findRoute returns the first route that fits, and findFilters keeps the
 * order in which filters were mapped. Filters are stored as routes that return null, so
 * SparkHandler can run both kinds the same way. Every lookup also checks the request's Accept
 * header against each entry's acceptType.
 */
package spark.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import spark.ResponseTransformer;
import spark.Route;
import spark.RouteMatcher;
import spark.SparkFilter;
import spark.TemplateEngine;

/**
 * Routes and filters in the order they were mapped; the RouteMatcher decides which of them apply
 * to a request.
 */
public class RouteRegistry {

    /**
     * A mapped route, or a filter run as a route that returns null.
     */
    public record Entry(HttpMethod method, String path, String acceptType, Route route,
                        ResponseTransformer transformer) {
    }

    private final RouteMatcher matcher;

    /**
     * Copy-on-write lists, so a lookup streams over a fixed snapshot even if entries are added or
     * cleared while requests are served.
     */
    private final List<Entry> routes = new CopyOnWriteArrayList<>();

    private final List<Entry> filters = new CopyOnWriteArrayList<>();

    public RouteRegistry(RouteMatcher matcher) {
        this.matcher = matcher;
    }

    public void addRoute(HttpMethod method, String path, String acceptType, Route route,
                         ResponseTransformer transformer) {
        // Appended at the end; an earlier route with the same method and a fitting path hides this
        // one.
        routes.add(new Entry(method, path, acceptType, route, transformer));
    }

    public void addRoute(HttpMethod method, String path, String acceptType, Route route,
                         TemplateEngine engine) {
        // Without the cast, the call would pick this same overload again and recurse without end.
        addRoute(method, path, acceptType, route, (ResponseTransformer) engine);
    }

    public void addFilter(HttpMethod method, String path, String acceptType, SparkFilter filter) {
        // Returns null, so SparkHandler sets no body from a filter; the transformer is null
        // because none is ever used.
        filters.add(new Entry(method, path, acceptType, (request, response) -> {
            filter.filter(request, response);
            return null;
        }, null));
    }

    /**
     * Drops every route and filter.
     */
    public void clearRoutes() {
        routes.clear();
        filters.clear();
    }

    /**
     * @param accept The request's Accept header, or null
     * @return the first route mapped that fits the request, or null
     */
    public Entry findRoute(HttpMethod method, String path, String accept) {
        // The first fit wins: with "/a/:id" mapped before "/a/1", a request for "/a/1" goes to
        // "/a/:id".
        return routes.stream()
                .filter(route -> matcher.matchesRoute(route.method(), route.path(), method, path)
                        && accepts(route.acceptType(), accept))
                .findFirst().orElse(null);
    }

    /**
     * @param phase  HttpMethod.before or HttpMethod.after
     * @param accept The request's Accept header, or null
     * @return the filters of that phase that fit the request, in the order mapped
     */
    public List<Entry> findFilters(HttpMethod phase, String path, String accept) {
        // matchesFilter picks the phase and matchesRoute checks the path; the phase is passed as
        // both methods, so the method check inside matchesRoute also holds.
        return filters.stream()
                .filter(filter -> matcher.matchesFilter(filter.method(), filter.path(), phase)
                        && matcher.matchesRoute(filter.method(), filter.path(), phase, path)
                        && accepts(filter.acceptType(), accept))
                .collect(Collectors.toList());
    }

    /**
     * A null acceptType fits every request; otherwise the Accept header must be absent or name
     * the type, its "type/*" or "*&#47;*".
     */
    private static boolean accepts(String acceptType, String accept) {
        // A request with no Accept header fits every route.
        if (acceptType == null || accept == null) {
            return true;
        }
        String anySubtype = acceptType.replaceFirst("/.*", "/*");
        for (String type : accept.split(",")) {
            // Parameters are dropped before comparing, so "text/html;q=0.9" is compared as
            // "text/html" and its q value is not weighed.
            type = type.split(";")[0].trim();
            if (type.equals(acceptType) || type.equals(anySubtype) || type.equals("*/*")) {
                return true;
            }
        }
        return false;
    }
}
