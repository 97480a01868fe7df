/*
 * Names a table or view used in FROM, in a join or as an UPDATE target, with an optional alias;
 * SqlOperators.table rejects a null name.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import javax.annotation.Nullable;

/**
 * Таблица (или представление) с необязательным псевдонимом.
 */
public class TableReference extends TableSource {

    private final SqlIdentifier tableName;
    /**
     * Null when the table is referenced without an alias.
     */
    private final SqlIdentifier alias;

    TableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
        this.tableName = tableName;
        this.alias = alias;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    @Nullable
    public SqlIdentifier getAlias() {
        return alias;
    }
}
