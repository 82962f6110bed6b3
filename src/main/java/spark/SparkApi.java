package spark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.internal.ExceptionHandlerWrapper;
import spark.internal.ExceptionMapper;
import spark.internal.HaltException;
import spark.internal.HttpMethod;
import spark.internal.RouteRegistry;
import spark.server.SparkHandler;
import spark.server.SparkServer;

/**
 * Entry point for registering routes, filters and exception handlers, and for starting the server.
 * Instances come only from SparkBuilder.build, which sets the exception mapper, route registry and
 * server. Until then every mapping method throws NullPointerException.
 */
public class SparkApi {

    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private ExceptionMapper exceptionMapper;

    /**
     * Replaced wholesale by setRouteMatcher, which drops every route and filter registered before.
     */
    private RouteRegistry routeRegistry;

    private SparkServer server;

    /**
     * Package-private, so only code in package spark, in practice SparkBuilder, can create and
     * wire an instance.
     */
    SparkApi() {
    }

    /**
     * Maps a filter to be executed after any matching routes, on all paths.
     *
     * @param filter The filter
     */
    public void after(SparkFilter filter) {
        // Same all-paths pattern as before(SparkFilter); keep the two in step. What it matches is
        // decided by the RouteMatcher in use, not here.
        after("+/*paths", null, filter);
    }

    /**
     * Maps a filter to be executed after any matching routes. A filter is
     * mapped to a path by supplying a String path (e.g. "/posts") in the 'path' parameter. After filters can also be mapped using wildcard
     * paths (e.g. /api/*) which lets the filter execute on all paths that match the given path.
     *
     * @param path   The path
     * @param filter The filter
     */
    public void after(String path, SparkFilter filter) {
        // A null acceptType places no content-type restriction on the filter.
        after(path, null, filter);
    }

    /**
     * Maps a filter to be executed after any matching routes.
     * <p>
     * A filter can be restricted to only run for a particular content type supplied in the acceptType parameter.
     * A filter is mapped to a path by supplying a String path (e.g. "/posts") in the 'path' parameter.
     * After filters can also be mapped using wildcard paths (e.g. /api/*) which lets the filter execute on
     * all paths that match the given path.
     * <p>
     *
     * @param path       The path
     * @param acceptType This filter will only run for requests with a matching content-type.
     * @param filter     The filter
     */
    public void after(String path, String acceptType, SparkFilter filter) {
        // Filters share the route registry with routes; HttpMethod.after marks the entry as an
        // after filter rather than a route for a real HTTP method.
        addFilter(HttpMethod.after, path, acceptType, filter);
    }

    // Filters

    /**
     * Maps a filter to be executed before any matching routes, on all paths. Request and response
     * objects can be modified before the actual route is run, and halt methods will finish the request.
     *
     * @param filter The filter
     */
    public void before(SparkFilter filter) {
        // Same all-paths pattern as after(SparkFilter).
        before("+/*paths", null, filter);
    }

    /**
     * Maps a filter to be executed before any matching routes.
     * <p>
     * A filter is mapped to a path by supplying a String path (e.g. "/posts") in the 'path' parameter.
     * Before filters can also be mapped using wildcard paths (e.g. /api/*) which lets the filter execute
     * on all paths that match the given path.
     * <p>
     *
     * @param path   The path
     * @param filter The filter
     */
    public void before(String path, SparkFilter filter) {
        before(path, null, filter);
    }

    /**
     * Maps a filter to be executed before any matching routes.
     * <p>
     * A filter can be restricted to only run for a particular content type supplied in the acceptType parameter.
     * A filter is mapped to a path by supplying a String path (e.g. "/posts") in the 'path' parameter.
     * Before filters can also be mapped using wildcard paths (e.g. /api/*) which lets the filter execute
     * on all paths that match the given path.
     * <p>
     *
     * @param path       The path
     * @param acceptType This filter will only run for requests with a matching content-type.
     * @param filter     The filter
     */
    public void before(String path, String acceptType, SparkFilter filter) {
        // HttpMethod.before marks the entry as a before filter rather than a route for a real HTTP
        // method.
        addFilter(HttpMethod.before, path, acceptType, filter);
    }


    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void connect(String path, Route route) {
        // The cast is required: a bare null as the last argument would resolve to the more
        // specific TemplateEngine four-argument overload instead of the ResponseTransformer one.
        // Every no-transformer overload below follows the same pattern.
        connect(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path     The path
     * @param route    The route
     * @param transformer The response transformer
     */
    public void connect(String path, Route route, ResponseTransformer transformer) {
        // transformer has a declared type, so the untyped null for acceptType still resolves to
        // the ResponseTransformer overload.
        connect(path, null, route, transformer);
    }

    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path     The path
     * @param route    The route
     * @param engine The templateEngine
     */
    public void connect(String path, Route route, TemplateEngine engine) {
        connect(path, null, route, engine);
    }

    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path   The path
     * @param route  The route
     * @param acceptType Only handle requests with a matching mime-type
     */
    public void connect(String path, String acceptType, Route route) {
        connect(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void connect(String path, String acceptType, Route route, ResponseTransformer transformer) {
        // All route overloads end in one of the two addRoute methods, so a subclass can intercept
        // registration by overriding those instead of every public overload.
        addRoute(HttpMethod.connect, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the connect HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void connect(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.connect, path, acceptType, route, engine);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void delete(String path, Route route) {
        delete(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void delete(String path, Route route, ResponseTransformer transformer) {
        delete(path, null, route, transformer);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void delete(String path, Route route, TemplateEngine engine) {
        delete(path, null, route, engine);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path  The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route The route
     */
    public void delete(String path, String acceptType, Route route) {
        delete(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void delete(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.delete, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the delete HTTP method.
     *
     * @param path       The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route      The route
     * @param engine     The template engine
     */
    public void delete(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.delete, path, acceptType, route, engine);
    }

    /**
     * Maps an exception handler to be executed when an exception occurs during routing.
     *
     * @param exceptionClass The exception class
     * @param handler        The handler
     */
    public void exception(Class<? extends Exception> exceptionClass, ExceptionHandler handler) {

        // Adapts the public ExceptionHandler to the internal wrapper type. Only the handler
        // reference is captured, so a null handler is accepted here and fails with
        // NullPointerException only when a matching exception is handled.
        ExceptionHandlerWrapper wrapper = new ExceptionHandlerWrapper(exceptionClass) {
            @Override
            public void handle(Exception exception, SparkRequest request, SparkResponse response) {
                handler.handle(exception, request, response);
            }
        };

        // Keyed by exceptionClass; what happens when the same class is mapped twice is up to
        // ExceptionMapper.
        exceptionMapper.map(exceptionClass, wrapper);
    }


    /**
     * Maps a route to the get HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void get(String path, Route route) {
        get(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the get HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void get(String path, Route route, ResponseTransformer transformer) {
        get(path, null, route, transformer);
    }

    /**
     * Maps a route to the get HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void get(String path, Route route, TemplateEngine engine) {
        get(path, null, route, engine);
    }

    /**
     * Maps a route to the get HTTP method.
     *
     * @param path  The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route The route
     */
    public void get(String path, String acceptType, Route route) {
        get(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the get HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void get(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.get, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the get HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void get(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.get, path, acceptType, route, engine);
    }

    /**
     * Stops the request cycle.
     */
    public void halt() {
        // Never returns. HaltException must be unchecked, since no throws clause is declared, so
        // it unwinds through Route and SparkFilter code. Code placed after a halt call does not
        // run.
        throw new HaltException();
    }

    /**
     * Stops the request cycle with a specific HTTP status code.
     *
     * @param status Status code
     */
    public void halt(int status) {
        // The status is passed on as given; no range check is made here.
        throw new HaltException(status);
    }

    /**
     * Stops the request cycle with a specific HTTP status code and a message body.
     *
     * @param status       Status code
     * @param body Message body
     */
    public void halt(int status, String body) {
        throw new HaltException(status, body);
    }

    /**
     * Stops the request cycle with a specific message body.
     *
     * @param body Message body
     */
    public void halt(String body) {
        // Only the body is set; the status is whatever HaltException uses by default.
        throw new HaltException(body);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void head(String path, Route route) {
        head(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void head(String path, Route route, ResponseTransformer transformer) {
        head(path, null, route, transformer);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path     The path
     * @param route    The route
     * @param engine The template engine
     */
    public void head(String path, Route route, TemplateEngine engine) {
        head(path, null, route, engine);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path  The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route The route
     */
    public void head(String path, String acceptType, Route route) {
        head(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void head(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.head, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the head HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void head(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.head, path, acceptType, route, engine);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void options(String path, Route route) {
        options(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void options(String path, Route route, ResponseTransformer transformer) {
        options(path, null, route, transformer);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path     The path
     * @param route    The route
     * @param engine The template engine
     */
    public void options(String path, Route route, TemplateEngine engine) {
        options(path, null, route, engine);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path   The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route  The route
     */
    public void options(String path, String acceptType, Route route) {
        options(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void options(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.options, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the options HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void options(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.options, path, acceptType, route, engine);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void patch(String path, Route route) {
        patch(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void patch(String path, Route route, ResponseTransformer transformer) {
        patch(path, null, route, transformer);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void patch(String path, Route route, TemplateEngine engine) {
        patch(path, null, route, engine);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path   The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route  The route
     */
    public void patch(String path, String acceptType, Route route) {
        patch(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void patch(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.patch, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the patch HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void patch(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.patch, path, acceptType, route, engine);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void post(String path, Route route) {
        post(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void post(String path, Route route, ResponseTransformer transformer) {
        post(path, null, route, transformer);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void post(String path, Route route, TemplateEngine engine) {
        post(path, null, route, engine);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path   The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route  The route
     */
    public void post(String path, String acceptType, Route route) {
        post(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void post(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.post, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the post HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine The template engine
     */
    public void post(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.post, path, acceptType, route, engine);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void put(String path, Route route) {
        put(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void put(String path, Route route, ResponseTransformer transformer) {
        put(path, null, route, transformer);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void put(String path, Route route, TemplateEngine engine) {
        put(path, null, route, engine);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path   The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route  The route
     */
    public void put(String path, String acceptType, Route route) {
        put(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void put(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.put, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the put HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine the template engine
     */
    public void put(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.put, path, acceptType, route, engine);
    }

    /**
     * Starts the server in a new thread.
     */
    public void start() {
        // Returns at once because the server runs on a new thread. Failures in server.start,
        // including a NullPointerException when no server is set, surface on that thread and never
        // reach the caller. The handler holds the same registry and mapper objects, so routes
        // mapped after start are seen by it. Each call starts another thread and handler.
        new Thread(() -> server.start(new SparkHandler(routeRegistry, exceptionMapper, server.hasStaticContent()))).start();
    }

    /**
     * Starts the server in a new thread and then waits for the given delay.
     *
     * @param delay time in milliseconds to wait after starting the server.
     * @throws InterruptedException if the wait is interrupted
     */
    public void start(long delay) throws InterruptedException {
        start();
        // A fixed wait, not a readiness check: after it returns the server may still be starting
        // or may have failed.
        Thread.sleep(delay);
    }

    /**
     * Clears all routes and stops the server, if one is set.
     */
    public void stop() {
        // A SparkApi with no server set is left untouched.
        if (server != null) {
            // Routes are cleared before the server stops, so requests arriving in between find no
            // routes. Exception mappings are kept.
            routeRegistry.clearRoutes();
            server.stop();
        }
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path  The path
     * @param route The route
     */
    public void trace(String path, Route route) {
        trace(path, null, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param transformer The response transformer
     */
    public void trace(String path, Route route, ResponseTransformer transformer) {
        trace(path, null, route, transformer);
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path  The path
     * @param route The route
     * @param engine The template engine
     */
    public void trace(String path, Route route, TemplateEngine engine) {
        trace(path, null, route, engine);
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path  The path
     * @param acceptType Only handle requests with a matching mime-type
     * @param route The route
     */
    public void trace(String path, String acceptType, Route route) {
        trace(path, acceptType, route, (ResponseTransformer) null);
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param transformer The response transformer
     */
    public void trace(String path, String acceptType, Route route, ResponseTransformer transformer) {
        addRoute(HttpMethod.trace, path, acceptType, route, transformer);
    }

    /**
     * Maps a route to the trace HTTP method.
     *
     * @param path     The path
     * @param acceptType   Only handle requests with a matching mime-type
     * @param route    The route
     * @param engine the template engine
     */
    public void trace(String path, String acceptType, Route route, TemplateEngine engine) {
        addRoute(HttpMethod.trace, path, acceptType, route, engine);
    }

    /**
     * All filter registration funnels through here; a subclass can override it to inspect or alter
     * filters before they reach the registry.
     */
    protected void addFilter(HttpMethod httpMethod, String path, String acceptType,
                             SparkFilter filter) {
        routeRegistry.addFilter(httpMethod, path, acceptType, filter);
    }

    /**
     * Shared end point for the ResponseTransformer variants of every route method.
     */
    protected void addRoute(HttpMethod method, String path, String acceptType, Route route,
                            ResponseTransformer transformer) {
        routeRegistry.addRoute(method, path, acceptType, route, transformer);
    }

    /**
     * Shared end point for the TemplateEngine variants of every route method.
     */
    protected void addRoute(HttpMethod method, String path, String acceptType, Route route,
                            TemplateEngine templateEngine) {
        routeRegistry.addRoute(method, path, acceptType, route, templateEngine);
    }

    /**
     * Called by SparkBuilder.build; replacing the mapper drops all earlier exception mappings.
     */
    void setExceptionMapper(ExceptionMapper mapper) {
        this.exceptionMapper = mapper;
    }

    /**
     * Builds a fresh RouteRegistry, so any routes and filters registered before this call are
     * lost.
     */
    void setRouteMatcher(RouteMatcher matcher) {
        this.routeRegistry = new RouteRegistry(matcher);
    }

    void setServer(SparkServer server) {
        this.server = server;
    }

}
