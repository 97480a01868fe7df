/*
 * Holds a table definition made of a name, a tablespace and an ordered column list.
 * SqlOperators.createTable builds it, rejects a null name or tablespace, and copies the columns
 * into an immutable list.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

import java.util.List;

/**
 * Создание таблицы; пустое табличное пространство означает пространство по умолчанию.
 */
public class CreateTableOperator extends SqlOperator {

    private final SqlIdentifier tableName;
    private final String tableSpace;
    /**
     * The factory accepts an empty column list.
     */
    private final List<Column> columns;

    CreateTableOperator(SqlIdentifier tableName, String tableSpace, List<Column> columns) {
        this.tableName = tableName;
        this.tableSpace = tableSpace;
        this.columns = columns;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
