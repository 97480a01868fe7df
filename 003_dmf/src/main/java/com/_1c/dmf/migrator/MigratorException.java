package com._1c.dmf.migrator;

/**
 * Thrown when a migration cannot be prepared or run. It is unchecked, like the errors of the SQL layer.
 */
public class MigratorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MigratorException(String message) {
        super(message);
    }
}
