/*
 * Joins a left source, which may itself be a join, to one table on a condition.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlCondition;

/**
 * {@code left INNER JOIN right ON condition}.
 */
public class JoinedTableSource extends TableSource {

    private final TableSource left;
    /**
     * Because the right side is a TableReference, it is never a nested join, so chains of joins
     * grow only on the left, as in (a JOIN b) JOIN c.
     */
    private final TableReference right;
    private final SqlCondition condition;

    JoinedTableSource(TableSource left, TableReference right, SqlCondition condition) {
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public TableSource getLeft() {
        return left;
    }

    public TableReference getRight() {
        return right;
    }

    public SqlCondition getCondition() {
        return condition;
    }
}
