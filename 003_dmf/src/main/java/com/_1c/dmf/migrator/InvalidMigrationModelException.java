package com._1c.dmf.migrator;

/**
 * Thrown when a migration model breaks a rule the migrator relies on, such as the order of its renames.
 */
public class InvalidMigrationModelException extends MigratorException {

    private static final long serialVersionUID = 1L;

    public InvalidMigrationModelException(String message) {
        super(message);
    }
}
