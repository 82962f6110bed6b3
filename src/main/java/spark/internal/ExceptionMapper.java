/*
 * ExceptionMapper stores handlers by exception class and looks them up along the superclass chain.
 */
package spark.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the exception handlers by exception class; a later mapping of the same class replaces
 * the earlier one.
 */
public class ExceptionMapper {

    /**
     * A concurrent map, so map and getHandler may run on different threads without extra locking.
     */
    private final Map<Class<?>, ExceptionHandlerWrapper> handlers = new ConcurrentHashMap<>();

    public void map(Class<? extends Exception> exceptionClass, ExceptionHandlerWrapper handler) {
        handlers.put(exceptionClass, handler);
    }

    /**
     * @return the handler mapped for the class or, else, for its nearest mapped superclass; null
     * when there is none
     */
    public ExceptionHandlerWrapper getHandler(Class<?> exceptionClass) {
        // The search walks superclasses only, not interfaces. An IllegalArgumentException with a
        // handler mapped only for RuntimeException misses on its own class and hits on
        // RuntimeException.
        for (Class<?> type = exceptionClass; type != null; type = type.getSuperclass()) {
            ExceptionHandlerWrapper handler = handlers.get(type);
            if (handler != null) {
                return handler;
            }
        }
        // SparkHandler rethrows the exception when this returns null.
        return null;
    }
}
