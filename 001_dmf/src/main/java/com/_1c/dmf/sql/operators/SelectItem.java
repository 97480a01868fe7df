/*
 * Pairs a select-list expression with its alias; SqlOperators.item rejects a null in either.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;

/**
 * Выражение списка выборки и его псевдоним.
 */
public class SelectItem {

    private final SqlExpression expression;
    /**
     * Never null when built through SqlOperators.item, so every result column built there has a
     * label.
     */
    private final SqlIdentifier alias;

    SelectItem(SqlExpression expression, SqlIdentifier alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public SqlExpression getExpression() {
        return expression;
    }

    public SqlIdentifier getAlias() {
        return alias;
    }
}
