/*
 * Keeps four immutable step lists, one per stage. Each public stage method hands its list to
 * executeSteps. That method opens one SQL connection for the whole stage and builds one
 * MigrationContext from the connection, the data source's introspection and a source processor
 * bound to the same connection. It then runs the steps in order with that shared context. Control
 * results are gathered across steps, but only execute returns them to the caller.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Simple implementation of {@link IMigration} that just executes stored operations.
 */
public class Migration implements IMigration {

    private ImmutableList<IMigrationStep> executeStage;
    private ImmutableList<IMigrationStep> commitStage;
    private ImmutableList<IMigrationStep> clearStage;
    private ImmutableList<IMigrationStep> revertStage;

    public Migration(ImmutableList<IMigrationStep> executeStage, ImmutableList<IMigrationStep> commitStage,
            ImmutableList<IMigrationStep> clearStage, ImmutableList<IMigrationStep> revertStage) {
        Preconditions.checkNotNull(executeStage, "executeStage must not be null");
        Preconditions.checkNotNull(commitStage, "commitStage must not be null");
        Preconditions.checkNotNull(clearStage, "clearStage must not be null");
        Preconditions.checkNotNull(revertStage, "revertStage must not be null");
        this.executeStage = executeStage;
        this.commitStage = commitStage;
        this.clearStage = clearStage;
        this.revertStage = revertStage;
    }

    @Override
    public List<ControlResult> execute(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory) {
        // Example: steps A, B, C where B asks to stop → the control results of A and B are
        // returned, and C never runs.
        return executeSteps(sqlDataSource, sourceProcessorFactory, executeStage);
    }

    @Override
    public void commit(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory) {
        // Control results from commit, revert and clear are discarded.
        executeSteps(sqlDataSource, sourceProcessorFactory, commitStage);
    }

    @Override
    public void revert(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory) {
        executeSteps(sqlDataSource, sourceProcessorFactory, revertStage);
    }

    @Override
    public void clear(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory) {
        executeSteps(sqlDataSource, sourceProcessorFactory, clearStage);
    }

    private List<ControlResult> executeSteps(
            ISqlDataSource sqlDataSource,
            ISourceProcessorFactory sourceProcessorFactory,
            ImmutableList<IMigrationStep> steps
    ) {
        ImmutableList.Builder<ControlResult> results = ImmutableList.builder();
        // Every stage gets its own connection, which is closed when the stage ends even if a step
        // throws. If a step throws, the results gathered so far are lost along with the exception.
        try (ISqlConnection sqlConnection = sqlDataSource.getSqlConnection()) {
            MigrationContext migrationContext = MigrationContext.migrationContext(
                    sqlConnection,
                    sqlDataSource.getIntrospection(),
                    sourceProcessorFactory.create(sqlConnection)
            );
            for (IMigrationStep step : steps) {
                IMigrationStep.MigrationStepResult stepResult = step.run(migrationContext);
                // Results are added before the stop check, so a stopping step still has its
                // control results reported.
                results.addAll(stepResult.getControlResults());
                if (stepResult.stopAfterThisStep()) {
                    break;
                }
            }
        }
        return results.build();
    }

}
