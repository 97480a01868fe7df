/*
 * Makes each named index the clustering index of its table on PostgreSQL. The step reads the live
 * index list from database introspection when it runs, so the indexes must already exist at that
 * point. For each index not yet clustered it issues ALTER TABLE ... CLUSTER ON. A name that the
 * database lacks aborts the step with a MigratorException.
 */
package com._1c.dmf.internal.migrator.migration.postgresql;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.MigrationContext;
import com._1c.dmf.migrator.MigratorException;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Migration step for postgresql, which changes clustered indexes.
 */
public class PostgresqlChangeClusteredIndexesStep implements IMigrationStep {
    private final ImmutableList<SqlIdentifier> indexNames;

    public PostgresqlChangeClusteredIndexesStep(ImmutableList<SqlIdentifier> indexNames) {
        Preconditions.checkNotNull(indexNames, "indexNames must not be null");
        this.indexNames = indexNames;
    }

    @Override
    public MigrationStepResult run(MigrationContext context) {
        // Maps.uniqueIndex throws IllegalArgumentException if two introspected indexes share a
        // name.
        Map<SqlIdentifier, CreateIndexOperator> exitingIndexes =
                Maps.uniqueIndex(context.getDatabaseIntrospection().getIndexes(), CreateIndexOperator::getIndexName);
        for (SqlIdentifier indexName : indexNames) {
            CreateIndexOperator exitingIndex = exitingIndexes.get(indexName);
            if (exitingIndex == null) {
                throw new MigratorException(IMessagesList.Messages.database_does_not_contain_index(indexName));
            }
            // Indexes already clustered are skipped, so running the step again issues no SQL for
            // them.
            if (!exitingIndex.isClustered()) {
                context.getSqlConnection()
                        .execute(SqlOperators.alterTable(exitingIndex.getTableName(), SqlOperators.clusterOn(indexName)));
            }
        }
        return new MigrationStepResult();
    }
}
