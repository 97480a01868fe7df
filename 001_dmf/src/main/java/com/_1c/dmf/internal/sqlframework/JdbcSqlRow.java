package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.sql.ISqlRow;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads the values of a result row, found by column label, as the six value types. A boolean may also be
 * stored as a number or as binary(1).
 */
abstract class JdbcSqlRow implements ISqlRow {

    private final Map<String, Integer> labels;

    JdbcSqlRow(Map<String, Integer> labels) {
        this.labels = labels;
    }

    /**
     * @param index  1-based column index
     *
     * @return the JDBC value, a timestamp as LocalDateTime
     */
    @Nullable
    protected abstract Object getValue(int index);

    @Nullable
    private Object getValue(SqlIdentifier column) {
        Integer index = labels.get(column.getName());
        Preconditions.checkArgument(index != null, "The result has no column %s", column);
        return getValue(index);
    }

    @Override
    public Boolean getBoolean(SqlIdentifier column) {
        Object value = getValue(column);
        if (value instanceof byte[]) {
            return ((byte[]) value)[0] != 0;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : (Boolean) value;
    }

    @Override
    public BigDecimal getBigDecimal(SqlIdentifier column) {
        Object value = getValue(column);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public byte[] getBytes(SqlIdentifier column) {
        return (byte[]) getValue(column);
    }

    @Override
    public LocalDateTime getDate(SqlIdentifier column) {
        return (LocalDateTime) getValue(column);
    }

    @Override
    public Integer getInteger(SqlIdentifier column) {
        Object value = getValue(column);
        return value == null ? null : ((Number) value).intValue();
    }

    @Override
    public String getString(SqlIdentifier column) {
        return (String) getValue(column);
    }
}
