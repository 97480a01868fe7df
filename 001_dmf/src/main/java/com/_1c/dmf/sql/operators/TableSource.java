package com._1c.dmf.sql.operators;

/**
 * Источник строк запроса: {@link TableReference таблица} или {@link JoinedTableSource соединение}.
 */
public abstract class TableSource {

    TableSource() {
    }
}
