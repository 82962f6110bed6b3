/*
 * SparkHandler runs one request in order through the before filters, the first fitting route and
 * the after filters. A halt or a mapped exception ends that run early and leaves its own status
 * and body. The boolean it returns tells the server whether to look for a static file.
 */
package spark.server;

import java.util.Locale;

import spark.SparkRequest;
import spark.SparkResponse;
import spark.internal.DefaultRouteMatcher;
import spark.internal.ExceptionHandlerWrapper;
import spark.internal.ExceptionMapper;
import spark.internal.HaltException;
import spark.internal.HttpMethod;
import spark.internal.RouteRegistry;

/**
 * Runs one request through the before filters, the first route that fits and the after filters.
 */
public class SparkHandler {

    private final RouteRegistry routeRegistry;

    private final ExceptionMapper exceptionMapper;

    /**
     * Set from SparkServer.hasStaticContent; only affects what handle returns when no route
     * matched.
     */
    private final boolean hasStaticContent;

    public SparkHandler(RouteRegistry routeRegistry, ExceptionMapper exceptionMapper, boolean hasStaticContent) {
        this.routeRegistry = routeRegistry;
        this.exceptionMapper = exceptionMapper;
        this.hasStaticContent = hasStaticContent;
    }

    /**
     * Fills the response for the request. An exception that no handler is mapped for is thrown on.
     *
     * @return false when no route matched and the server, having static content, is to answer
     * with a file (the response then holds a 404)
     */
    public boolean handle(SparkRequest request, SparkResponse response) throws Exception {
        // "GET" becomes get. A method with no enum name makes valueOf throw here, outside the try,
        // so exception handlers never see it and the server answers 500.
        HttpMethod method = HttpMethod.valueOf(request.requestMethod().toLowerCase(Locale.ROOT));
        String path = request.pathInfo();
        // Several Accept headers arrive joined by ','.
        String accept = request.headers("Accept");
        boolean answered = true;
        try {
            // Each before filter runs with the params of its own pattern.
            for (RouteRegistry.Entry filter : routeRegistry.findFilters(HttpMethod.before, path, accept)) {
                run(filter, request, response);
            }
            RouteRegistry.Entry route = routeRegistry.findRoute(method, path, accept);
            if (route == null) {
                // The 404 is set even when a static file may follow; the server then overwrites
                // the status and sends the file instead of this body.
                response.status(404);
                response.body("Not found");
                answered = !hasStaticContent;
            } else {
                Object result = run(route, request, response);
                if (result != null) {
                    // Without a transformer, a result of 42 becomes the body "42".
                    response.body(route.transformer() == null ? result.toString() : route.transformer().render(result));
                }
            }
            // After filters also run after a 404, so they can change it.
            for (RouteRegistry.Entry filter : routeRegistry.findFilters(HttpMethod.after, path, accept)) {
                run(filter, request, response);
            }
        } catch (HaltException halt) {
            response.status(halt.statusCode());
            if (halt.body() != null) {
                response.body(halt.body());
            }
        } catch (Exception exception) {
            // Looked up by the runtime class, so a handler for a superclass also applies.
            ExceptionHandlerWrapper handler = exceptionMapper.getHandler(exception.getClass());
            if (handler == null) {
                // An exception with no handler goes to the server, which answers 500.
                throw exception;
            }
            handler.handle(exception, request, response);
        }
        // Stays true after a halt or a handled exception, so no static file is tried then.
        return answered;
    }

    private static Object run(RouteRegistry.Entry entry, SparkRequest request, SparkResponse response) throws Exception {
        // The entry was already matched, so params is not null here for DefaultRouteMatcher
        // patterns.
        request.setParams(DefaultRouteMatcher.params(entry.path(), request.pathInfo()));
        return entry.route().handle(request, response);
    }
}
