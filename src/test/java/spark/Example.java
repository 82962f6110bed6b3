/*
 * Example maps a before filter, four routes and one exception handler on the JDK server, then
 * starts listening.
 */
package spark;

import spark.server.JdkSparkServer;

/**
 * A small API on port 4567; run it with: mvn test-compile exec:java
 */
public class Example {

    public static void main(String[] args) {
        SparkApi api = SparkBuilder.builder(JdkSparkServer.class).port(4567).build();
        // Runs for every path, so even a 404 carries this header.
        api.before((request, response) -> response.header("X-Example", "yes"));
        api.get("/hello/:name", (request, response) -> "Hello " + request.params("name"));
        api.post("/echo", (request, response) -> request.body());
        api.get("/secret", (request, response) -> {
            // halt throws, so the return below never runs; it is there only because the lambda
            // must return a value.
            api.halt(401, "Go away");
            return null;
        });
        api.get("/fail", (request, response) -> {
            // Answered 400 with "bad input" by the handler mapped below.
            throw new IllegalArgumentException("bad input");
        });
        // Handlers are looked up while a request is served, so mapping one after the routes still
        // covers them.
        api.exception(IllegalArgumentException.class, (exception, request, response) -> {
            response.status(400);
            response.body(exception.getMessage());
        });
        api.start();
    }
}
