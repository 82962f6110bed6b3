/*
 * Drives SparkApi end to end over real sockets: each test maps routes, filters or exception
 * handlers, sends raw HTTP requests through the Http helper and compares the reply, mostly as
 * status plus body via statusAndBody. The fields http and api are rebuilt before every test and
 * the api is stopped after it. Tests that need a different setup build a second Http instance and
 * must stop it themselves. Mappings can be added after the server has started, since every test
 * registers its routes on an api that start has already started.
 */
package spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spark.Http.statusAndBody;

import java.net.ServerSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import spark.internal.HttpMethod;
import spark.server.JdkSparkServer;
import spark.server.SparkServer;

class SparkApiTest {

    /**
     * Fresh per test, so routes mapped in one test never reach another.
     */
    private Http http;

    private SparkApi api;

    @BeforeEach
    void start() throws Exception {
        http = new Http().start();
        api = http.api;
    }

    @AfterEach
    void stop() {
        // Only the shared api is stopped here; a second Http created inside a test is stopped in
        // that test.
        api.stop();
    }

    /** A server class without a no-argument constructor. */
    static class NoDefaultConstructor extends JdkSparkServer {
        /**
         * Taking an int leaves the class with no no-argument constructor, which is the case the
         * builder must refuse.
         */
        NoDefaultConstructor(int unused) {
        }
    }

    @Test
    void builderRefusesServerClassesItCannotCreate() {
        // SparkServer itself cannot be instantiated, so the builder wraps an
        // InstantiationException as the cause.
        SparkBuilderException abstractClass = assertThrows(SparkBuilderException.class, () -> SparkBuilder.builder(SparkServer.class));
        assertInstanceOf(InstantiationException.class, abstractClass.getCause());
        SparkBuilderException noConstructor = assertThrows(SparkBuilderException.class, () -> SparkBuilder.builder(NoDefaultConstructor.class));
        assertInstanceOf(NoSuchMethodException.class, noConstructor.getCause());
    }

    @Test
    void eachMethodAnswersOnlyItsOwnRoute() throws Exception {
        api.get("/m", (request, response) -> "get");
        api.post("/m", (request, response) -> "post");
        api.put("/m", (request, response) -> "put");
        api.patch("/m", (request, response) -> "patch");
        api.delete("/m", (request, response) -> "delete");
        // The HEAD handler also sets a header, so its reply can be checked even though no body is
        // sent back.
        api.head("/m", (request, response) -> {
            response.header("X-Route", "head");
            return "head";
        });
        api.trace("/m", (request, response) -> "trace");
        api.connect("/m", (request, response) -> "connect");
        api.options("/m", (request, response) -> "options");
        // HEAD is left out of this loop because its reply carries headers but no body.
        for (String method : List.of("get", "post", "put", "patch", "delete", "trace", "connect", "options")) {
            assertEquals("200 " + method, statusAndBody(http.send(method.toUpperCase(), "/m", "", "")));
        }
        String head = http.send("HEAD", "/m", "", "");
        // Header names come back with only the first letter capitalised, so the check looks for
        // "X-route"; ending in a blank line shows the returned "head" is not sent as a body.
        assertTrue(head.startsWith("HTTP/1.1 200") && head.contains("X-route: head") && head.endsWith("\r\n\r\n"), head);
        assertEquals("404 Not found", statusAndBody(http.get("/unknown")));
    }

    @Test
    void firstMappedRouteThatFitsWins() throws Exception {
        api.get("/order/fixed", (request, response) -> "fixed");
        api.get("/order/:any", (request, response) -> "param");
        // A second mapping of the same pattern is never reached, because lookup stops at the first
        // route that fits.
        api.get("/order/:any", (request, response) -> "later");
        assertEquals("200 fixed", statusAndBody(http.get("/order/fixed")));
        assertEquals("200 param", statusAndBody(http.get("/order/other")));
    }

    @Test
    void pathParametersAndWildcardsReachTheRoute() throws Exception {
        api.get("/users/:id/files/*path", (request, response) ->
                request.params("id") + " " + request.params("path") + " " + request.queryParams("q"));
        // The wildcard captures across slashes ("a/b.txt") and the query value "x+y" arrives
        // decoded as "x y".
        assertEquals("200 7 a/b.txt x y", statusAndBody(http.get("/users/7/files/a/b.txt?q=x+y")));
    }

    @Test
    void acceptTypeRestrictsRoutesAndFilters() throws Exception {
        api.before("/data", "application/json", (request, response) -> response.header("X-Json", "yes"));
        api.get("/data", "application/json", (request, response) -> "json");
        api.get("/data", (request, response) -> "other");
        // With no Accept header the JSON route, mapped first, is chosen.
        assertEquals("200 json", statusAndBody(http.get("/data")));
        // Exact, wildcard-with-quality and list forms of Accept all admit application/json, and
        // the accept-bound before filter runs each time.
        for (String accept : List.of("application/json", "application/*;q=0.8", "text/html, */*")) {
            String response = http.send("GET", "/data", "Accept: " + accept + "\r\n", "");
            assertEquals("200 json", statusAndBody(response), accept);
            assertTrue(response.contains("X-json: yes"), accept);
        }
        // Accept of text/html alone rules out the JSON route and its filter, so the plain route
        // answers and X-json is absent.
        String html = http.send("GET", "/data", "Accept: text/html\r\n", "");
        assertEquals("200 other", statusAndBody(html));
        assertFalse(html.contains("X-json"));
    }

    @Test
    void transformerAndTemplateEngineRenderTheResult() throws Exception {
        // The transformer turns the returned 42 into {"n":42} before it is written.
        api.get("/json", (request, response) -> 42, model -> "{\"n\":" + model + "}");
        api.post("/page", (request, response) -> request.body(), new TemplateEngine() {
            @Override
            public String render(Object model) {
                return "<p>" + model + "</p>";
            }
        });
        assertEquals("200 {\"n\":42}", statusAndBody(http.get("/json")));
        assertEquals("200 <p>hi</p>", statusAndBody(http.send("POST", "/page", "", "hi")));
    }

    @Test
    void filtersSeeTheRequestAndChangeTheResponse() throws Exception {
        api.before((request, response) -> response.header("X-Path", request.pathInfo()));
        api.before("/admin/*", (request, response) -> {
            // The token is sent in lower case further down and still passes, so the header lookup
            // ignores case.
            if (request.headers("X-Token") == null) {
                api.halt(401);
            }
        });
        api.get("/admin/page", (request, response) -> "admin");
        // The after filter reads the body the route produced and rewrites it, giving "admin!".
        api.after("/admin/*", (request, response) -> response.body(response.body() + "!"));
        api.after((request, response) -> response.header("X-After", String.valueOf(response.status())));
        String root = http.get("/");
        // Path-less filters run even when no route matches: the after filter sees the 404 status.
        assertTrue(root.contains("X-path: /") && root.contains("X-after: 404"), root);
        assertTrue(http.get("/admin/page").startsWith("HTTP/1.1 401"));
        String page = http.send("GET", "/admin/page", "x-token: t\r\n", "");
        assertEquals("200 admin!", statusAndBody(page));
        assertTrue(page.contains("X-path: /admin/page") && page.contains("X-after: 200"), page);
    }

    @Test
    void haltEndsTheRequest() throws Exception {
        api.get("/h", (request, response) -> {
            response.body("set before halt");
            api.halt();
            return "not reached";
        });
        api.get("/h/status", (request, response) -> {
            api.halt(403);
            return null;
        });
        api.get("/h/both", (request, response) -> {
            api.halt(503, "down");
            return null;
        });
        api.get("/h/body", (request, response) -> {
            response.status(500);
            api.halt("only body");
            return null;
        });
        // Bare halt keeps the body set before it and the default 200, and the route's return value
        // is discarded.
        assertEquals("200 set before halt", statusAndBody(http.get("/h")));
        assertEquals("403 ", statusAndBody(http.get("/h/status")));
        assertEquals("503 down", statusAndBody(http.get("/h/both")));
        // Halting with only a body answers 200 even though the route had set 500 first.
        assertEquals("200 only body", statusAndBody(http.get("/h/body")));
    }

    @Test
    void exceptionsGoToTheHandlerOfTheNearestMappedClass() throws Exception {
        api.exception(RuntimeException.class, (exception, request, response) -> response.body("runtime"));
        api.exception(IllegalArgumentException.class, (exception, request, response) -> {
            response.status(400);
            response.body("illegal: " + exception.getMessage());
        });
        api.get("/number", (request, response) -> Integer.parseInt("x"));
        api.get("/state", (request, response) -> {
            throw new IllegalStateException();
        });
        api.before("/checked", (request, response) -> {
            throw new Exception("checked");
        });
        // NumberFormatException is handled by the IllegalArgumentException handler, the closest
        // mapped superclass, instead of the RuntimeException one.
        assertEquals("400 illegal: For input string: \"x\"", statusAndBody(http.get("/number")));
        // The RuntimeException handler sets only the body, so the status stays 200.
        assertEquals("200 runtime", statusAndBody(http.get("/state")));
        // A checked exception thrown from a filter has no mapped handler and ends in a 500.
        assertTrue(http.get("/checked").startsWith("HTTP/1.1 500"));
    }

    @Test
    void startWithDelayListensOnTheAddressAndStopFreesThePort() throws Exception {
        Http other = new Http();
        other.api.get("/", (request, response) -> "up");
        other.api.start(1000);
        assertEquals("200 up", statusAndBody(other.get("/")));
        other.api.stop();
        // Binding a ServerSocket to the same port proves stop released it.
        new ServerSocket(other.port, 1, InetAddress.getByName("127.0.0.1")).close();
        other.start();
        // After the restart the earlier "/" route no longer answers.
        assertEquals("404 Not found", statusAndBody(other.get("/")));
        other.api.stop();
    }

    @Test
    void customRouteMatcherDecidesWhatMatches() throws Exception {
        RouteMatcher ignoringCase = new RouteMatcher() {
            // Filter matching compares only methods and ignores filterPath.
            public boolean matchesFilter(HttpMethod filterMethod, String filterPath, HttpMethod operationMethod) {
                return filterMethod == operationMethod;
            }

            public boolean matchesRoute(HttpMethod routeMethod, String routePath, HttpMethod operationMethod,
                    String operationPath) {
                // Routes match on equal method and a path compared without regard to case, so
                // "/Hello" serves "/hELLO".
                return routeMethod == operationMethod && routePath.equalsIgnoreCase(operationPath);
            }
        };
        Http other = new Http(SparkBuilder.builder(JdkSparkServer.class).routeMatcher(ignoringCase)).start();
        other.api.get("/Hello", (request, response) -> "hi");
        other.api.before((request, response) -> response.header("X-All", "yes"));
        String response = other.get("/hELLO");
        // Stopped before the assertions, so a failing check cannot leave this second server
        // running.
        other.api.stop();
        assertEquals("200 hi", statusAndBody(response));
        // The path-less before filter is not applied under this matcher, so X-all is missing from
        // the reply.
        assertFalse(response.contains("X-all"), "'+/*paths' is no pattern to this matcher");
    }
}
