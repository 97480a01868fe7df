/*
 * Static factory for SQL expressions and conditions, whose constructors are package-private. Every
 * argument is checked with Guava Preconditions. Nulls throw NullPointerException except where
 * @Nullable allows them, and constant accepts only the six value classes that the renderer binds
 * as markers. Trees are built bottom up: compare takes two expressions and logical takes two
 * conditions.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

/**
 * Фабрика sql выражений и условий.
 */
public final class SqlExpressions {

    private SqlExpressions() {
    }

    /**
     * @param value  Boolean, BigDecimal, byte[], LocalDateTime, Integer, String или {@code null} для SQL NULL
     *
     * @throws IllegalArgumentException для значения другого класса
     */
    public static ConstantSqlExpression constant(@Nullable Object value) {
        // Checks the exact instance types, so Long 5L is refused while Integer 5 passes. For a
        // null value the message argument is null too, but then the check succeeds anyway.
        Preconditions.checkArgument(value == null || value instanceof Boolean || value instanceof BigDecimal
                        || value instanceof byte[] || value instanceof LocalDateTime || value instanceof Integer
                        || value instanceof String,
                "value class %s is not supported", value == null ? null : value.getClass());
        return new ConstantSqlExpression(value);
    }

    /**
     * @param table  псевдоним (или имя) таблицы, {@code null} если колонка не уточняется
     */
    public static ColumnSqlExpression column(@Nullable SqlIdentifier table, SqlIdentifier column) {
        return new ColumnSqlExpression(table, Preconditions.checkNotNull(column, "column must not be null"));
    }

    public static ParameterSqlExpression parameter(String name) {
        return new ParameterSqlExpression(Preconditions.checkNotNull(name, "name must not be null"));
    }

    public static ComparisonSqlCondition compare(ComparisonSqlCondition.Operator operator, SqlExpression left,
            SqlExpression right) {
        return new ComparisonSqlCondition(Preconditions.checkNotNull(operator), Preconditions.checkNotNull(left),
                Preconditions.checkNotNull(right));
    }

    public static LogicalSqlCondition logical(LogicalSqlCondition.Operator operator, SqlCondition left,
            SqlCondition right) {
        return new LogicalSqlCondition(Preconditions.checkNotNull(operator), Preconditions.checkNotNull(left),
                Preconditions.checkNotNull(right));
    }
}
