/*
 * Describes how the new tables and columns are filled, as a list of per-table transfers of three
 * kinds. All three share the abstract TableTransfer base, which holds the target table name and
 * rejects a null one. IntraTableTransfer assigns SQL expressions to columns of the table's own
 * rows. InDatabaseTransfer pairs a target column list with a SELECT. TransferWithServerProcessing
 * reads rows from a Source, filters them and builds a constant per column with functions. Each
 * column is filled through a ColumnTransfer, whose type parameter is either an SqlExpression or
 * such a function.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.operators.TableSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * How the data gets into the new tables and columns: one transfer per table, run in list order.
 */
public class DataTransfer {

	private final ImmutableList<TableTransfer> tableTransfers;

	public static DataTransfer dataTransfer(List<TableTransfer> tableTransfers) {
		return new DataTransfer(ImmutableList.copyOf(tableTransfers));
	}

	private DataTransfer(ImmutableList<TableTransfer> tableTransfers) {
		this.tableTransfers = tableTransfers;
	}

	public List<TableTransfer> getTableTransfers() {
		return tableTransfers;
	}

	/**
	 * The transfer into one table.
	 */
	public abstract static class TableTransfer {

		private final SqlIdentifier tableName;

		/**
		 * Package-private, so no subclass outside this package can call it.
		 */
		TableTransfer(SqlIdentifier tableName) {
			this.tableName = Preconditions.checkNotNull(tableName, "tableName must not be null");
		}

		public SqlIdentifier getTableName() {
			return tableName;
		}
	}

	/**
	 * UPDATE of the table's own rows: each column gets an expression over the table source, which holds the
	 * table under the same reference and the tables joined to it.
	 */
	public static class IntraTableTransfer extends TableTransfer {

		private final TableReference tableReference;
		private final ImmutableList<ColumnTransfer<SqlExpression>> columnTransfers;
		private final TableSource tableSource;

		public static IntraTableTransfer intraTableTransfer(TableReference tableReference,
				List<ColumnTransfer<SqlExpression>> columnTransfers, TableSource tableSource) {
			return new IntraTableTransfer(tableReference, ImmutableList.copyOf(columnTransfers), tableSource);
		}

		private IntraTableTransfer(TableReference tableReference,
				ImmutableList<ColumnTransfer<SqlExpression>> columnTransfers, TableSource tableSource) {
			// The target table name is taken from the reference, so it can't differ from the table
			// being updated. A null reference fails here with NullPointerException.
			super(tableReference.getTableName());
			this.tableReference = tableReference;
			this.columnTransfers = columnTransfers;
			// The table source is required even when it holds just the target table, as in
			// MigratorTest where both are table(goods, null).
			this.tableSource = Preconditions.checkNotNull(tableSource, "tableSource must not be null");
		}

		public TableReference getTableReference() {
			return tableReference;
		}

		public List<ColumnTransfer<SqlExpression>> getColumnTransfers() {
			return columnTransfers;
		}

		public TableSource getTableSource() {
			return tableSource;
		}
	}

	/**
	 * INSERT ... SELECT inside the database.
	 */
	public static class InDatabaseTransfer extends TableTransfer {

		/**
		 * The columns that receive the SELECT's values; MigratorTest lists them in the same order
		 * as the select items.
		 */
		private final ImmutableList<SqlIdentifier> columns;
		private final SelectOperator source;

		public static InDatabaseTransfer inDatabaseTransfer(SqlIdentifier tableName, List<SqlIdentifier> columns,
				SelectOperator source) {
			return new InDatabaseTransfer(tableName, ImmutableList.copyOf(columns), source);
		}

		private InDatabaseTransfer(SqlIdentifier tableName, ImmutableList<SqlIdentifier> columns,
				SelectOperator source) {
			super(tableName);
			this.columns = columns;
			this.source = Preconditions.checkNotNull(source, "source must not be null");
		}

		public List<SqlIdentifier> getColumns() {
			return columns;
		}

		public SelectOperator getSource() {
			return source;
		}
	}

	/**
	 * Rows read from a source and processed here: the rows the filter accepts are inserted, each column
	 * valued by its function.
	 */
	public static class TransferWithServerProcessing extends TableTransfer {

		private final Source source;
		@Nullable
		private final Predicate<IRow> filter;
		/**
		 * Each function maps one accepted source row to the constant written to its column.
		 */
		private final ImmutableList<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columnTransfers;

		/**
		 * @param filter  {@code null} to insert every row
		 */
		public static TransferWithServerProcessing transferWithServerProcessing(SqlIdentifier tableName,
				Source source, @Nullable Predicate<IRow> filter,
				List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columnTransfers) {
			// In MigratorTest the filter keeps rows whose description is null. The functions then
			// build the id, "item " + id and 10 * id, so id 3 gets "item 3" and 30.
			return new TransferWithServerProcessing(tableName, source, filter, ImmutableList.copyOf(columnTransfers));
		}

		private TransferWithServerProcessing(SqlIdentifier tableName, Source source, @Nullable Predicate<IRow> filter,
				ImmutableList<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columnTransfers) {
			super(tableName);
			this.source = Preconditions.checkNotNull(source, "source must not be null");
			// Kept as given, so code reading getFilter has to handle null itself.
			this.filter = filter;
			this.columnTransfers = columnTransfers;
		}

		public Source getSource() {
			return source;
		}

		@Nullable
		public Predicate<IRow> getFilter() {
			return filter;
		}

		public List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> getColumnTransfers() {
			return columnTransfers;
		}
	}

	/**
	 * What fills one column: an SQL expression or a function of the source row.
	 */
	public static class ColumnTransfer<T> {

		private final SqlIdentifier columnName;
		/**
		 * Generic so one class serves both kinds: T is SqlExpression in IntraTableTransfer and
		 * Function<IRow, ConstantSqlExpression> in TransferWithServerProcessing.
		 */
		private final T transfer;

		public static <T> ColumnTransfer<T> columnTransfer(SqlIdentifier columnName, T transfer) {
			return new ColumnTransfer<>(columnName, transfer);
		}

		private ColumnTransfer(SqlIdentifier columnName, T transfer) {
			this.columnName = Preconditions.checkNotNull(columnName, "columnName must not be null");
			// Both parts are required; a missing expression or function fails when the transfer is
			// built, not when it runs.
			this.transfer = Preconditions.checkNotNull(transfer, "transfer must not be null");
		}

		public SqlIdentifier getColumnName() {
			return columnName;
		}

		public T getTransfer() {
			return transfer;
		}
	}
}
