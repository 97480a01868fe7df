/*
 * Pairs a target column with the expression assigned to it in an UpdateOperator;
 * SqlOperators.assign builds it and throws NullPointerException if either part is null.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;

/**
 * {@code column = expression} в {@link UpdateOperator}.
 */
public class Assignment {

    private final SqlIdentifier columnName;
    private final SqlExpression expression;

    Assignment(SqlIdentifier columnName, SqlExpression expression) {
        this.columnName = columnName;
        this.expression = expression;
    }

    public SqlIdentifier getColumnName() {
        return columnName;
    }

    public SqlExpression getExpression() {
        return expression;
    }
}
