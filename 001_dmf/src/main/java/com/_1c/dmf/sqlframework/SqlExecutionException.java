/*
 * An unchecked wrapper for database access failures that carries a message and the underlying
 * cause.
 */
package com._1c.dmf.sqlframework;

/**
 * Ошибка обращения к БД.
 */
public class SqlExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SqlExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
