package com._1c.dmf.sqlframework;

/**
 * Источник соединений с одной БД.
 */
public interface ISqlDataSource {

    /**
     * @return новое соединение; закрывает его вызывающий
     */
    ISqlConnection getSqlConnection();

    IDatabaseIntrospection getIntrospection();
}
