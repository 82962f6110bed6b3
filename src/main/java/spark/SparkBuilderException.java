/*
 * Unchecked exception that carries a message and an underlying cause; SparkBuilder.builder
 * declares it.
 */
package spark;

public class SparkBuilderException extends RuntimeException {

    private static final long serialVersionUID = -3653004292071097945L;

    public SparkBuilderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
