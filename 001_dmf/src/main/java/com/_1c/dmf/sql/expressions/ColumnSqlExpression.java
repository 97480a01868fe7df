/*
 * References a column, optionally qualified by a table name or alias. Outside this package it is
 * built by SqlExpressions.column, which requires the column but allows a null table, meaning no
 * qualifier.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;

import javax.annotation.Nullable;

/**
 * Колонка таблицы, при необходимости уточненная псевдонимом таблицы.
 */
public class ColumnSqlExpression extends SqlExpression {

    private final SqlIdentifier table;
    private final SqlIdentifier column;

    ColumnSqlExpression(@Nullable SqlIdentifier table, SqlIdentifier column) {
        this.table = table;
        this.column = column;
    }

    @Nullable
    public SqlIdentifier getTable() {
        return table;
    }

    public SqlIdentifier getColumn() {
        return column;
    }
}
