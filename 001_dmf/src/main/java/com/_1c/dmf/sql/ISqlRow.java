package com._1c.dmf.sql;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

/**
 * Строка результата sql запроса; колонка задается ее меткой (псевдонимом в запросе). SQL NULL читается как
 * {@code null}.
 */
public interface ISqlRow {

    @Nullable
    Boolean getBoolean(SqlIdentifier column);

    @Nullable
    BigDecimal getBigDecimal(SqlIdentifier column);

    @Nullable
    byte[] getBytes(SqlIdentifier column);

    @Nullable
    LocalDateTime getDate(SqlIdentifier column);

    @Nullable
    Integer getInteger(SqlIdentifier column);

    @Nullable
    String getString(SqlIdentifier column);
}
