/*
 * Runs a list of DML operators in order on the context's SQL connection and returns an empty
 * result.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class DmlMigrationStep implements IMigrationStep {

    private ImmutableList<SqlOperator> dmlOperators;

    /**
     * Accepts any Iterable and copies it into an immutable list. An operator added to the source
     * afterwards is not run, and a null element is rejected.
     */
    public DmlMigrationStep(Iterable<SqlOperator> operators) {
        Preconditions.checkNotNull(operators, "operators must not be null");
        this.dmlOperators = ImmutableList.copyOf(operators);
    }

    @Override
    public MigrationStepResult run(MigrationContext context) {
        // If an operator throws, the ones after it are skipped and the exception reaches the
        // caller.
        for (SqlOperator operator : dmlOperators) {
            context.getSqlConnection().execute(operator);
        }
        return new MigrationStepResult();
    }

}
