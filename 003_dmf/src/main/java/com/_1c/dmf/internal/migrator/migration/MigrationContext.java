/*
 * Bundles what a running step can use: the stage's SQL connection, the database introspection and
 * the source processor. Migration builds one per stage and passes it to every step of that stage,
 * so all of them share the same connection.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.base.Preconditions;

/**
 * Provides migration step runtime environment.
 */
public class MigrationContext {

    /**
     * The static factory is the only way to build a context, and it enforces the null checks in
     * the private constructor.
     */
    public static MigrationContext migrationContext(
            ISqlConnection sqlConnection,
            IDatabaseIntrospection databaseIntrospection,
            ISourceProcessor sourceProcessor) {
        return new MigrationContext(sqlConnection, databaseIntrospection, sourceProcessor);
    }

    private final ISqlConnection sqlConnection;
    private final IDatabaseIntrospection databaseIntrospection;
    private final ISourceProcessor sourceProcessor;

    private MigrationContext(
            ISqlConnection sqlConnection,
            IDatabaseIntrospection databaseIntrospection,
            ISourceProcessor sourceProcessor) {

        // All three parts are required. A null here raises NullPointerException with the
        // parameter's name.
        Preconditions.checkNotNull(sqlConnection, "sqlConnection must not be null");
        Preconditions.checkNotNull(databaseIntrospection, "databaseIntrospection must not be null");
        Preconditions.checkNotNull(sourceProcessor, "sourceProcessor must not be null");

        this.sqlConnection = sqlConnection;
        this.databaseIntrospection = databaseIntrospection;
        this.sourceProcessor = sourceProcessor;
    }

    public ISqlConnection getSqlConnection() {
        return sqlConnection;
    }

    public IDatabaseIntrospection getDatabaseIntrospection() {
        return databaseIntrospection;
    }

    public ISourceProcessor getSourceProcessor() {
        return sourceProcessor;
    }

}
