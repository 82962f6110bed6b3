/*
 * Tells whether a filter or a route applies to an operation; filter checks get no operation path.
 */
package spark;

import spark.internal.HttpMethod;

public interface RouteMatcher {
	public boolean matchesFilter(HttpMethod filterMethod, String filterPath, HttpMethod operationMethod);

	public boolean matchesRoute(HttpMethod routeMethod, String routePath, HttpMethod operationMethod,
			String operationPath);
}
