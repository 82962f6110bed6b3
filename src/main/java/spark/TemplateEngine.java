package spark;

/**
 * Renders a route's result, such as a model for a view, into the response body. A class rather
 * than an interface, so that a lambda given to a route method is taken as a ResponseTransformer.
 */
public abstract class TemplateEngine implements ResponseTransformer {
}
