/*
 * Describes an index on a table: its name, owning table, uniqueness, key columns and tablespace
 * name. The factory copies the column list into an ImmutableList, keeping key order. The
 * constructor requires the name, table and tablespace to be non-null, so the default tablespace
 * has to be passed as an empty string, never null. Commit's ClusteredIndexChanges reuses this type
 * for both its old and new index.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An index of a table: its name, uniqueness, ordered key columns and tablespace ("" for the default one).
 */
public class NewIndex {

	private final SqlIdentifier indexName;
	private final SqlIdentifier tableName;
	private final boolean unique;
	/**
	 * ImmutableList keeps the caller's order. An empty list is not refused here.
	 */
	private final ImmutableList<SqlIdentifier> columns;
	private final String indexTableSpace;

	public static NewIndex newIndex(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique,
			List<SqlIdentifier> columns, String indexTableSpace) {
		return new NewIndex(indexName, tableName, unique, ImmutableList.copyOf(columns), indexTableSpace);
	}

	private NewIndex(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique,
			ImmutableList<SqlIdentifier> columns, String indexTableSpace) {
		this.indexName = Preconditions.checkNotNull(indexName, "indexName must not be null");
		this.tableName = Preconditions.checkNotNull(tableName, "tableName must not be null");
		this.unique = unique;
		this.columns = columns;
		this.indexTableSpace = Preconditions.checkNotNull(indexTableSpace, "indexTableSpace must not be null");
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

	public List<SqlIdentifier> getColumns() {
		return columns;
	}

	public String getIndexTableSpace() {
		return indexTableSpace;
	}
}
