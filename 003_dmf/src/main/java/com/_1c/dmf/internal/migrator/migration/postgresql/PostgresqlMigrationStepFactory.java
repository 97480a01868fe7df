/*
 * Supplies the PostgreSQL variant of the clustered-index step; every other step comes from the
 * base factory.
 */
package com._1c.dmf.internal.migrator.migration.postgresql;

import com._1c.dmf.internal.migrator.migration.BaseMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Factory for creation all types of migration steps for Postgresql.
 */
public class PostgresqlMigrationStepFactory extends BaseMigrationStepFactory {

    @Override
    public IMigrationStep createChangeClusteredIndexes(List<ClusteredIndexInfo> indexes) {
        // Only each index name is kept. Table, uniqueness, columns and tablespace are dropped,
        // because the step finds the table through introspection.
        return new PostgresqlChangeClusteredIndexesStep(
                ImmutableList.copyOf(indexes.stream().map(index -> index.getName().getName()).iterator()));
    }
}
