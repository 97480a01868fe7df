/*
 * Lists the schema objects the execute stage adds: new tables with an optional clustered index,
 * existing tables that gain columns, and view definitions. The factory copies each list into an
 * ImmutableList, and the nested factories do the same for their columns. NewTable keeps its
 * clustered index nullable and exposes it through hasClusteredIndex and a getter that fails when
 * there is none, so callers must test first.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The tables, columns and views the execute stage creates. Views live until the commit, which drops them.
 */
public class SchemaCreation {

	private final ImmutableList<NewTable> newTables;
	private final ImmutableList<ChangedTable> changedTables;
	/**
	 * Kept as whole CREATE VIEW operators, so each view carries its own definition rather than
	 * just a name.
	 */
	private final ImmutableList<CreateViewOperator> views;

	public static SchemaCreation schemaCreation(List<NewTable> newTables, List<ChangedTable> changedTables,
			List<CreateViewOperator> views) {
		return new SchemaCreation(ImmutableList.copyOf(newTables), ImmutableList.copyOf(changedTables),
				ImmutableList.copyOf(views));
	}

	private SchemaCreation(ImmutableList<NewTable> newTables, ImmutableList<ChangedTable> changedTables,
			ImmutableList<CreateViewOperator> views) {
		this.newTables = newTables;
		this.changedTables = changedTables;
		this.views = views;
	}

	public List<NewTable> getNewTables() {
		return newTables;
	}

	public List<ChangedTable> getChangedTables() {
		return changedTables;
	}

	public List<CreateViewOperator> getViews() {
		return views;
	}

	/**
	 * A table to create, with its clustered index if it has one.
	 */
	public static class NewTable {

		private final SqlIdentifier name;
		/**
		 * Never null, checked in the constructor.
		 */
		private final String dataTableSpace;
		private final ImmutableList<Column> columns;
		/**
		 * null when the table has no clustered index; only hasClusteredIndex reads it without
		 * failing.
		 */
		@Nullable
		private final ClusteredIndex clusteredIndex;

		/**
		 * @param dataTableSpace  "" for the default one
		 */
		public static NewTable newTable(SqlIdentifier name, String dataTableSpace, List<Column> columns,
				@Nullable ClusteredIndex clusteredIndex) {
			return new NewTable(name, dataTableSpace, ImmutableList.copyOf(columns), clusteredIndex);
		}

		private NewTable(SqlIdentifier name, String dataTableSpace, ImmutableList<Column> columns,
				@Nullable ClusteredIndex clusteredIndex) {
			this.name = Preconditions.checkNotNull(name, "name must not be null");
			this.dataTableSpace = Preconditions.checkNotNull(dataTableSpace, "dataTableSpace must not be null");
			this.columns = columns;
			this.clusteredIndex = clusteredIndex;
		}

		public SqlIdentifier getName() {
			return name;
		}

		public String getDataTableSpace() {
			return dataTableSpace;
		}

		public List<Column> getColumns() {
			return columns;
		}

		public boolean hasClusteredIndex() {
			return clusteredIndex != null;
		}

		/**
		 * @return the clustered index; call only when {@link #hasClusteredIndex()}
		 */
		public ClusteredIndex getClusteredIndex() {
			// Guava fills %s with the table name, so a table without a clustered index fails with
			// a NullPointerException whose message names it.
			return Preconditions.checkNotNull(clusteredIndex, "table %s has no clustered index", name);
		}
	}

	/**
	 * The clustered index of a new table.
	 */
	public static class ClusteredIndex {

		private final SqlIdentifier name;
		private final boolean unique;
		private final ImmutableList<SqlIdentifier> columns;

		/**
		 * No table name here: the index belongs to the NewTable that holds it. In MigratorTest,
		 * _Reference1NG gets the unique _Reference1NG_ByID on _IDRRef.
		 */
		public static ClusteredIndex clusteredIndex(SqlIdentifier name, boolean unique, List<SqlIdentifier> columns) {
			return new ClusteredIndex(name, unique, ImmutableList.copyOf(columns));
		}

		private ClusteredIndex(SqlIdentifier name, boolean unique, ImmutableList<SqlIdentifier> columns) {
			this.name = Preconditions.checkNotNull(name, "name must not be null");
			this.unique = unique;
			this.columns = columns;
		}

		public SqlIdentifier getName() {
			return name;
		}

		public boolean isUnique() {
			return unique;
		}

		public List<SqlIdentifier> getColumns() {
			return columns;
		}
	}

	/**
	 * An existing table that gains columns. A new column whose name the table already has replaces it.
	 */
	public static class ChangedTable {

		private final SqlIdentifier tableName;
		private final ImmutableList<Column> newColumns;

		public static ChangedTable changedTable(SqlIdentifier tableName, List<Column> newColumns) {
			// In MigratorTest, Goods gains Price2 numeric(10,2), which the commit then renames to
			// the existing Price.
			return new ChangedTable(tableName, ImmutableList.copyOf(newColumns));
		}

		private ChangedTable(SqlIdentifier tableName, ImmutableList<Column> newColumns) {
			this.tableName = Preconditions.checkNotNull(tableName, "tableName must not be null");
			this.newColumns = newColumns;
		}

		public SqlIdentifier getTableName() {
			return tableName;
		}

		public List<Column> getNewColumns() {
			return newColumns;
		}
	}
}
