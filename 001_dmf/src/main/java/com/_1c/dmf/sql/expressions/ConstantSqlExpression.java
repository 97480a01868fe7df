package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import javax.annotation.Nullable;

/**
 * Константа; в SQL она передается связанным параметром. Значение {@code null} означает SQL NULL.
 */
public class ConstantSqlExpression extends SqlExpression {

    private final Object value;

    ConstantSqlExpression(@Nullable Object value) {
        this.value = value;
    }

    /**
     * @return Boolean, BigDecimal, byte[], LocalDateTime, Integer, String или {@code null} (SQL NULL)
     */
    @Nullable
    public Object getValue() {
        return value;
    }
}
