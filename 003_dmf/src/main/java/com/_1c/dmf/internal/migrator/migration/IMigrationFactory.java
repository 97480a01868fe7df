/*
 * Builds a migration from a migration model and the current database introspection.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;

/**
 * Builds {@link IMigration} instances.
 */
public interface IMigrationFactory {

    IMigration createMigration(MigrationModel migrationModel, IDatabaseIntrospection introspection);

}
