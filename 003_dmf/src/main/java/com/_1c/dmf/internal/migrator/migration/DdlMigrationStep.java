/*
 * Runs a fixed list of DDL operators, one after another, on the context's SQL connection, and
 * reports no control results.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class DdlMigrationStep implements IMigrationStep {

    private ImmutableList<SqlOperator> ddlOperators;

    public DdlMigrationStep(ImmutableList<SqlOperator> operators) {
        Preconditions.checkNotNull(operators, "operators must not be null");
        this.ddlOperators = operators;
    }

    @Override
    public MigrationStepResult run(MigrationContext context) {
        // Operators run in list order. If one throws, the operators after it are not run.
        for (SqlOperator operator : ddlOperators) {
            context.getSqlConnection().execute(operator);
        }
        return new MigrationStepResult();
    }
}
