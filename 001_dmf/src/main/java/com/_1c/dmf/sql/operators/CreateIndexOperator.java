/*
 * Describes one index to create: its name and table, key columns in order, uniqueness, clustering,
 * whether to replace an index of the same name, and tablespace. Construction is package-private.
 * SqlOperators.createIndex checks the names and tablespace for null and stores an immutable copy
 * of the column list. Its six-argument form sets dropExisting to false.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

import java.util.List;

/**
 * Создание индекса по упорядоченному списку колонок. {@code dropExisting} заменяет индекс с тем же именем.
 */
public class CreateIndexOperator extends SqlOperator {

    private final SqlIdentifier indexName;
    private final SqlIdentifier tableName;
    private final boolean unique;
    private final boolean clustered;
    /**
     * Order matters here, because it is the order of the key columns.
     */
    private final List<SqlIdentifier> columnNames;
    private final boolean dropExisting;
    private final String tableSpace;

    CreateIndexOperator(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique, boolean clustered,
            List<SqlIdentifier> columnNames, boolean dropExisting, String tableSpace) {
        this.indexName = indexName;
        this.tableName = tableName;
        this.unique = unique;
        this.clustered = clustered;
        this.columnNames = columnNames;
        this.dropExisting = dropExisting;
        this.tableSpace = tableSpace;
    }

    public SqlIdentifier getIndexName() {
        return indexName;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isClustered() {
        return clustered;
    }

    public List<SqlIdentifier> getColumnNames() {
        return columnNames;
    }

    public boolean isDropExisting() {
        return dropExisting;
    }

    public String getTableSpace() {
        return tableSpace;
    }
}
