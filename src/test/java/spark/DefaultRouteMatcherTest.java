/*
 * DefaultRouteMatcherTest checks path matching and parameter extraction through matchesRoute and
 * params, and the phase check through matchesFilter.
 */
package spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import spark.internal.DefaultRouteMatcher;
import spark.internal.HttpMethod;

class DefaultRouteMatcherTest {

    private final DefaultRouteMatcher matcher = new DefaultRouteMatcher();

    /**
     * Uses get on both sides, so only the path decides.
     */
    private boolean matches(String pattern, String path) {
        return matcher.matchesRoute(HttpMethod.get, pattern, HttpMethod.get, path);
    }

    @Test
    void literalAndNamedSegmentsMatchOneSegmentEach() {
        // "/" splits into no segments on both sides, so the loop never runs and the lengths agree
        // at zero.
        assertTrue(matches("/", "/"));
        assertTrue(matches("/a/b", "/a/b"));
        assertFalse(matches("/a/b", "/a"));
        assertFalse(matches("/a", "/a/b"));
        assertFalse(matches("/a", "/b"));
        assertTrue(matches("/a/:id", "/a/1"));
        // ":id" needs one segment, and "/" has none.
        assertFalse(matches("/:id", "/"));
    }

    @Test
    void wildcardsMatchZeroOrMoreSegments() {
        // The wildcard also accepts zero remaining segments.
        assertTrue(matches("/a/*", "/a"));
        assertTrue(matches("/a/*", "/a/b/c"));
        assertEquals(Map.of("id", "1", "rest", "x/y"), DefaultRouteMatcher.params("/a/:id/*rest", "/a/1/x/y"));
        // With nothing left after "/a", the wildcard captures the empty string.
        assertEquals(Map.of("rest", ""), DefaultRouteMatcher.params("/a/*rest", "/a"));
    }

    @Test
    void allPathsPatternMatchesEveryPath() {
        for (String path : new String[] {"/", "/a", "/a/b/c/"}) {
            // Everything before the first '/' is skipped, and the trailing slash adds no segment.
            assertTrue(matcher.matchesRoute(HttpMethod.before, "+/*paths", HttpMethod.before, path), path);
        }
    }

    @Test
    void methodsAndFilterPhasesMustBeEqual() {
        assertFalse(matcher.matchesRoute(HttpMethod.get, "/a", HttpMethod.post, "/a"));
        assertTrue(matcher.matchesFilter(HttpMethod.after, "/a", HttpMethod.after));
        assertFalse(matcher.matchesFilter(HttpMethod.before, "/a", HttpMethod.after));
    }
}
