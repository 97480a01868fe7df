/*
 * Runs DDL operators only if their existence conditions hold. A set of object names is read from
 * database introspection once at the start of run. Each operator's conditions are then checked
 * against that set, and the operator is executed only if all of them pass.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DdlWithConditionMigrationStep implements IMigrationStep {

    /**
     * The list keeps its order: operators are tested and run in this order.
     */
    private final ImmutableList<SqlOperatorWithConditions> sqlOperators;

    /**
     * Constructs migration step instance
     *
     * @param sqlOperators list of sql operators
     * @throws NullPointerException if sqlOperators is {@code null}
     */
    public DdlWithConditionMigrationStep(ImmutableList<SqlOperatorWithConditions> sqlOperators) {
        Preconditions.checkNotNull(sqlOperators, "sqlOperators must not be null");
        this.sqlOperators = sqlOperators;
    }

    @Override
    public MigrationStepResult run(MigrationContext context) {
        // The name set is built once, before any operator runs. Objects that an earlier operator
        // in this same step creates or drops are therefore not seen by later conditions, which see
        // the database as it was when the step began.
        ImmutableSet<DbObjectName> objectNames = buildObjectNamesSet(context.getDatabaseIntrospection());
        for (SqlOperatorWithConditions sqlOperator : sqlOperators) {
            // allMatch is true for an empty stream, so an operator with no conditions always runs.
            // Example: conditions [ifNotExist(column T.C)] when T.C already exists → the set
            // contains it, the check is false, and the operator is skipped.
            if (sqlOperator.getConditions().stream().allMatch(c -> checkCondition(c, objectNames))) {
                context.getSqlConnection().execute(sqlOperator.getSqlOperator());
            }
        }
        return new MigrationStepResult();
    }

    /**
     * Collects the table name and one qualified column name per column for each table, the
     * table-qualified name of each index, and an unqualified name for each view. These are the
     * only name kinds that conditions can match.
     */
    private ImmutableSet<DbObjectName> buildObjectNamesSet(IDatabaseIntrospection introspection) {
        ImmutableSet.Builder<DbObjectName> result = ImmutableSet.builder();

        for (CreateTableOperator operator : introspection.getTables()) {
            result.add(DbObjectName.tableName(operator.getTableName()));
            for (Column column : operator.getColumns()) {
                result.add(DbObjectName.columnName(operator.getTableName(), column.getName()));
            }
        }

        for (CreateIndexOperator operator : introspection.getIndexes()) {
            result.add(DbObjectName.indexName(operator.getTableName(), operator.getIndexName()));
        }

        for (String viewName : introspection.getViewNames()) {
            // Views are reported as plain strings, so each one is turned into a SqlIdentifier
            // before its name is built.
            result.add(DbObjectName.viewName(SqlIdentifier.name(viewName)));
        }

        return result.build();
    }

    private boolean checkCondition(Condition condition, Set<DbObjectName> objectNames) {
        switch (condition.getType()) {
            case IF_EXIST:
                return objectNames.contains(condition.getDbObjectName());
            case IF_NOT_EXIST:
                return !objectNames.contains(condition.getDbObjectName());
            default:
                // Reached only by an enum constant that has no case above.
                throw new UnexpectedEnumValueException(condition.getType());
        }
    }
}
