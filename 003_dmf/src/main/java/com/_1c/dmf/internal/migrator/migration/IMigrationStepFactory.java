/*
 * Defines the factory calls that build migration steps: plain DDL, conditional DDL,
 * single-statement DML, row-by-row server processing, clustered index changes and control checks.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Creates migration steps (fragments of migration function)
 */
public interface IMigrationStepFactory {

    IMigrationStep createDdlStep(List<SqlOperator> operators);

    IMigrationStep createDdlStepWithCondition(List<SqlOperatorWithConditions> operators);

    IMigrationStep createDmlStep(SqlOperator operator);

    /**
     * The filter may be null. columns and columnFunctions are both passed as ordered lists.
     */
    IMigrationStep createServerProcessing(SqlIdentifier targetTable, Source sourceRows,
            @Nullable Predicate<IRow> filter, List<SqlIdentifier> columns,
            List<Function<IRow, ConstantSqlExpression>> columnFunctions);

    IMigrationStep createChangeClusteredIndexes(List<ClusteredIndexInfo> clusteredIndexInfos);

    /**
     * The stop flag decides whether a control step that returns rows ends its stage.
     */
    IMigrationStep createControlStep(ControlStaticInfo controlStaticInfo, Source source,
            List<Function<IRow, Object>> controlColumns, boolean stopIfNegativeResult);

}
