/*
 * Builds the commit phase of a migration from the model's Commit and SchemaCreation against a
 * snapshot of existing objects. CommitRenames resolves the renames, which are then packed with
 * view drops into one DDL step. A second step receives the commit's changed clustered indexes. The
 * returned CommitStep also carries the temporary renames and the table commit map, the same inputs
 * that ClearStepFactory takes.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.collect.ImmutableList;

import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Default implementation of ICommitStepFactory.
 */
public class CommitStepFactory implements ICommitStepFactory {
    private final IMigrationStepFactory stepFactory;

    @Inject
    public CommitStepFactory(IMigrationStepFactory stepFactory) {
        this.stepFactory = stepFactory;
    }

    @Override
    public CommitStep create(SchemaCreation schemaCreation, Commit commit,
            DatabaseObjectCollection existingObjects) {
        CommitRenames renames = CommitRenames.builder(existingObjects).addAll(commit.getRenameOperations()).build();

        // Order inside the DDL step: drop every view of the schema, then run the temporary renames
        // that free target names, then run the model's renames.
        IMigrationStep migrationStep = stepFactory.createDdlStep(ImmutableList.<SqlOperator>builder()
                .addAll(schemaCreation.getViews().stream().map(view -> SqlOperators.dropView(view.getName())).iterator())
                .addAll(renames.getTemporaryRenames())
                .addAll(renames.getFromModelRenames())
                .build());

        // Each clustered index is described by its new definition. The step is created even when
        // the list is empty.
        IMigrationStep clusteredIndexMigrationStep =
                stepFactory.createChangeClusteredIndexes(
                        commit.getChangedClusteredIndexes().stream().map(
                                index -> ClusteredIndexInfo.clusteredIndexInfo(
                                        index.getNewIndex().getIndexName(),
                                        index.getNewIndex().getTableName(),
                                        index.getNewIndex().isUnique(),
                                        index.getNewIndex().getColumns(),
                                        index.getNewIndex().getIndexTableSpace())).collect(Collectors.toList()));

        return new CommitStep(
                ImmutableList.of(migrationStep, clusteredIndexMigrationStep),
                renames.getTemporaryRenames(),
                renames.getTableCommitMap());
    }
}
