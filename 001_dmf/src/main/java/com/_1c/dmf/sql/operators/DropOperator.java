/*
 * Holds a DROP request: the object kind, its name and, for an index, the table that owns it.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

import javax.annotation.Nullable;

/**
 * Удаление таблицы, представления или индекса (у индекса задана его таблица).
 */
public class DropOperator extends SqlOperator {

    private final DbObjectType objectType;
    /**
     * SqlOperators.dropTable and dropView pass null here; only dropIndex sets it, after a null
     * check.
     */
    private final SqlIdentifier tableName;
    /**
     * Each drop factory checks this for null.
     */
    private final SqlIdentifier name;

    DropOperator(DbObjectType objectType, @Nullable SqlIdentifier tableName, SqlIdentifier name) {
        this.objectType = objectType;
        this.tableName = tableName;
        this.name = name;
    }

    public DbObjectType getObjectType() {
        return objectType;
    }

    @Nullable
    public SqlIdentifier getTableName() {
        return tableName;
    }

    public SqlIdentifier getName() {
        return name;
    }
}
