/*
 * An exception handler is made by subclassing this class and filling in handle; ExceptionMapper
 * stores it by exception class.
 */
package spark.internal;

import spark.SparkRequest;
import spark.SparkResponse;

/**
 * An exception handler as ExceptionMapper keeps it, made for one exception class.
 */
public abstract class ExceptionHandlerWrapper {

    /**
     * The class this handler was made for; ExceptionMapper keys it by the class given to map.
     */
    private final Class<? extends Exception> exceptionClass;

    public ExceptionHandlerWrapper(Class<? extends Exception> exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    /**
     * SparkHandler calls this with the exception it caught; the response this method leaves is
     * what gets sent, and the after filters are not run.
     */
    public abstract void handle(Exception exception, SparkRequest request, SparkResponse response);
}
