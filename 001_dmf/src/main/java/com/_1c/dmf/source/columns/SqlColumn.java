package com._1c.dmf.source.columns;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * Колонка результата sql запроса (по ее псевдониму) и класс ее значения: Boolean, BigDecimal, byte[],
 * LocalDateTime, Integer или String.
 */
public class SqlColumn {

    private final SqlIdentifier sqlColumnName;
    private final Class<?> valueClass;

    public SqlColumn(SqlIdentifier sqlColumnName, Class<?> valueClass) {
        this.sqlColumnName = Preconditions.checkNotNull(sqlColumnName, "sqlColumnName must not be null");
        this.valueClass = Preconditions.checkNotNull(valueClass, "valueClass must not be null");
    }

    public SqlIdentifier getSqlColumnName() {
        return sqlColumnName;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }
}
