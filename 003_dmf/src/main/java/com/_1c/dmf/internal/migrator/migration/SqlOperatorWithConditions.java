/*
 * Pairs one SQL operator with an immutable list of conditions. Both static factories copy the
 * caller's conditions into an ImmutableList before the private constructor stores them, so later
 * changes to the caller's array or list don't reach this object.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A DDL operator that runs only when all of its conditions hold.
 */
public final class SqlOperatorWithConditions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SqlOperator sqlOperator;
    private final ImmutableList<Condition> conditions;

    /**
     * Varargs form: calling it with no conditions gives an empty list.
     */
    public static SqlOperatorWithConditions withConditions(SqlOperator sqlOperator, Condition... conditions) {
        return withConditions(sqlOperator, ImmutableList.copyOf(conditions));
    }

    /**
     * ImmutableList.copyOf throws NullPointerException for a null list or any null element, so
     * every stored condition is non-null.
     */
    public static SqlOperatorWithConditions withConditions(SqlOperator sqlOperator, List<Condition> conditions) {
        return new SqlOperatorWithConditions(sqlOperator, ImmutableList.copyOf(conditions));
    }

    private SqlOperatorWithConditions(SqlOperator sqlOperator, ImmutableList<Condition> conditions) {
        // The constructor checks only the operator; a null one fails here with this message.
        this.sqlOperator = Preconditions.checkNotNull(sqlOperator, "sqlOperator must not be null");
        this.conditions = conditions;
    }

    public SqlOperator getSqlOperator() {
        return sqlOperator;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
