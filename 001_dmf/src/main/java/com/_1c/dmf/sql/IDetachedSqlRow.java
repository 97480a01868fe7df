package com._1c.dmf.sql;

/**
 * Копия строки результата, не зависящая от курсора.
 */
public interface IDetachedSqlRow extends ISqlRow {
}
