package com._1c.dmf.sql;

/**
 * Курсор по результату sql запроса; методы {@link ISqlRow} читают текущую строку.
 */
public interface ISqlRowSet extends ISqlRow, AutoCloseable {

    /**
     * @return {@code true}, если курсор перешел на следующую строку
     */
    boolean next();

    /**
     * @return копия текущей строки
     */
    IDetachedSqlRow detachRow();

    @Override
    void close();
}
