/*
 * Describes a clustered index as a serializable value: its table-qualified name, uniqueness flag,
 * ordered column list and tablespace. Instances come only from the static factory, which
 * null-checks the inputs and freezes the column list. Equality and hashing cover the name, the
 * uniqueness flag and the columns, but not the tablespace.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

public class ClusteredIndexInfo implements Serializable {

    private final DbObjectName indexName;
    private final boolean unique;
    private final ImmutableList<SqlIdentifier> columns;
    /**
     * Neither the factory nor the constructor checks this value for null, and equals and hashCode
     * ignore it.
     */
    private final String indexTableSpace;

    /**
     * Raises NullPointerException if indexName, tableName or columns is null. The column list is
     * copied, so changes the caller makes afterwards are not seen.
     */
    public static ClusteredIndexInfo clusteredIndexInfo(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique,
            List<SqlIdentifier> columns, String indexTableSpace) {
        Preconditions.checkNotNull(indexName);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(columns);
        // DbObjectName.indexName takes the table first and the index second, so the index name is
        // qualified by its table.
        return new ClusteredIndexInfo(DbObjectName.indexName(tableName, indexName), unique,
                ImmutableList.copyOf(columns), indexTableSpace);
    }

    private ClusteredIndexInfo(DbObjectName indexName, boolean unique, ImmutableList<SqlIdentifier> columns, String indexTableSpace) {
        this.indexName = indexName;
        this.unique = unique;
        this.columns = columns;
        this.indexTableSpace = indexTableSpace;
    }

    public DbObjectName getName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public ImmutableList<SqlIdentifier> getColumns() {
        return columns;
    }

    public String getIndexTableSpace() {
        return indexTableSpace;
    }

    /**
     * Two infos that differ only in tablespace compare equal. Column order matters, so (a, b) and
     * (b, a) are different indexes.
     */
    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof ClusteredIndexInfo)) {
            return false;
        }
        ClusteredIndexInfo that = (ClusteredIndexInfo) value;
        if (this.unique != that.unique) {
            return false;
        }
        if (!this.indexName.equals(that.indexName)) {
            return false;
        }
        return this.columns.equals(that.columns);
    }

    @Override
    public int hashCode() {
        int result = indexName.hashCode();
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + columns.hashCode();
        return result;
    }
}
