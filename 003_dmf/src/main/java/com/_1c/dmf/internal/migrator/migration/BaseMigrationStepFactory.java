/*
 * Implements every step-building call of IMigrationStepFactory except
 * createChangeClusteredIndexes, so each subclass must supply that one. Each method wraps its
 * arguments in the matching concrete step class. The caller's lists are copied into immutable
 * lists first, so later changes to those lists do not reach a built step.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public abstract class BaseMigrationStepFactory implements IMigrationStepFactory {

    @Override
    public IMigrationStep createDdlStep(List<SqlOperator> operators) {
        return new DdlMigrationStep(ImmutableList.copyOf(operators));
    }

    @Override
    public IMigrationStep createDdlStepWithCondition(List<SqlOperatorWithConditions> operators) {
        return new DdlWithConditionMigrationStep(ImmutableList.copyOf(operators));
    }

    @Override
    public IMigrationStep createDmlStep(SqlOperator operator) {
        // The single operator is wrapped in a one-element list so that the DML step can run it the
        // same way as a multi-operator batch.
        return new DmlMigrationStep(ImmutableList.of(operator));
    }

    @Override
    public IMigrationStep createServerProcessing(SqlIdentifier targetTable, Source rowSource,
            @Nullable Predicate<IRow> filter, List<SqlIdentifier> columns,
            List<Function<IRow, ConstantSqlExpression>> columnFunctions) {
        // The filter is passed through unchanged and may be null. Columns and column functions are
        // copied in their given order.
        return new ServerProcessingMigrationStep(targetTable, rowSource, filter, ImmutableList.copyOf(columns),
                ImmutableList.copyOf(columnFunctions));
    }

    @Override
    public IMigrationStep createControlStep(ControlStaticInfo staticInfo, Source controlSource,
            List<Function<IRow, Object>> controlColumns, boolean stopIfNegativeResult) {
        // The constructor takes its arguments in a different order from this method: the stop flag
        // first, and the source last.
        return new ControlMigrationStep(stopIfNegativeResult, staticInfo, ImmutableList.copyOf(controlColumns),
                controlSource);
    }

}
