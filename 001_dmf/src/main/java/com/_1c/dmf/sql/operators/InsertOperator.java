/*
 * Holds an INSERT into listed columns of a table, fed either by one row of constant values or by a
 * SelectOperator. SqlOperators.insert has two overloads, and each one sets exactly one of values
 * and select and leaves the other null.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Вставка в колонки таблицы либо одной строки значений, либо результата запроса.
 */
public class InsertOperator extends SqlOperator {

    private final SqlIdentifier tableName;
    private final List<SqlIdentifier> columnNames;
    /**
     * The values overload first requires values to match columns in size; for example, two columns
     * with one value throws IllegalArgumentException. ImmutableList.copyOf rejects null elements
     * in either list.
     */
    private final List<ConstantSqlExpression> values;
    private final SelectOperator select;

    InsertOperator(SqlIdentifier tableName, List<SqlIdentifier> columnNames,
            @Nullable List<ConstantSqlExpression> values, @Nullable SelectOperator select) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.values = values;
        this.select = select;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public List<SqlIdentifier> getColumnNames() {
        return columnNames;
    }

    /**
     * @return значения строки, или {@code null} при вставке результата {@link #getSelect() запроса}
     */
    @Nullable
    public List<ConstantSqlExpression> getValues() {
        return values;
    }

    @Nullable
    public SelectOperator getSelect() {
        return select;
    }
}
