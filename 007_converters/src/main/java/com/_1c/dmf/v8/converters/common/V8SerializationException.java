/*
 * Unchecked exception raised when serialized pattern text or value-storage bytes do not match the
 * expected layout.
 */
package com._1c.dmf.v8.converters.common;

public class V8SerializationException extends RuntimeException {

    public V8SerializationException(Throwable cause) {
        super(cause);
    }

    public V8SerializationException(String message) {
        super(message);
    }

    public V8SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes the suppression and stack trace flags on to RuntimeException unchanged.
     */
    public V8SerializationException(String message, Throwable cause, boolean enableSuppression,
                                    boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
