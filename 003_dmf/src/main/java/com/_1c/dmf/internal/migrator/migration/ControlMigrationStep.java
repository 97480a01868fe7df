/*
 * Runs a data check as a migration step. It reads every row from a source, turns each row into a
 * tuple by applying the column functions in order, and reports the tuples as a ControlResult. A
 * result is produced only when at least one row comes back. The step can then ask Migration to
 * stop the rest of its stage.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;
import com.google.common.collect.ImmutableList;

import java.util.function.Function;

public class ControlMigrationStep implements IMigrationStep {

    /**
     * Takes effect only when the source returns rows. With an empty source the step always lets
     * the stage continue.
     */
    private final boolean stopIfNegativeResult;
    private final ControlStaticInfo controlStaticInfo;
    private final ImmutableList<Function<IRow, Object>> controlColumns;
    private final Source controlSource;

    public ControlMigrationStep(boolean stopIfNegativeResult, ControlStaticInfo controlStaticInfo,
            ImmutableList<Function<IRow, Object>> controlColumns, Source controlSource) {
        this.stopIfNegativeResult = stopIfNegativeResult;
        this.controlStaticInfo = controlStaticInfo;
        this.controlColumns = controlColumns;
        this.controlSource = controlSource;
    }

    @Override
    public MigrationStepResult run(MigrationContext context) {
        ImmutableList.Builder<ImmutableList<Object>> controlResultBuilder = ImmutableList.builder();
        // The row set comes from the context's source processor and is closed by
        // try-with-resources even if a column function throws.
        try (IRowSet rowSet = context.getSourceProcessor().createRowSet(controlSource)) {
            while (rowSet.next()) {
                IRow row = rowSet.getRow();
                // Each row gives one inner list, with values in controlColumns order. Guava's
                // ImmutableList rejects null elements, so a column function that returns null
                // makes this throw.
                controlResultBuilder.add(ImmutableList.copyOf(controlColumns.stream().map(f -> f.apply(row)).iterator()));
            }
        }
        ImmutableList<ImmutableList<Object>> controlResult = controlResultBuilder.build();
        // No rows means the check passed. In that case a default result is returned, with no
        // control results and no stop request.
        return !controlResult.isEmpty() ?
                new MigrationStepResult(stopIfNegativeResult, ControlResult.controlResult(controlStaticInfo, controlResult)) :
                new MigrationStepResult();
    }

}
