package com._1c.dmf.internal.migrator.migration;

import com._1c.chassis.time.StopWatch;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This step reads rows from a source, optionally filters them and inserts them into the target table.</p>
 * <p><b>Important:</b> Target table must exist in database!</p>
 *
 * <p>Inserts are executed in batches of {@code INSERT_PORTION} operators, each batch in its own transaction.</p>
 */
public class ServerProcessingMigrationStep implements IMigrationStep
{

	/**
	 * порция вставок
	 */
	private static final int INSERT_PORTION = 1000;
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerProcessingMigrationStep.class);

	/**
	 * Целевая таблица в БД
	 */
	private final SqlIdentifier targetTable;
	/**
	 * Источник строк
	 */
	private final Source rowSource;
	/**
	 * Предикат фильтрации строк (может быть null)
	 */
	private final Predicate<IRow> filter;
	/**
	 * Список колонок таблицы
	 */
	private final ImmutableList<SqlIdentifier> columns;
	/**
	 * Функции заполнения колонок данными
	 */
	private final ImmutableList<Function<IRow, ConstantSqlExpression>> columnFunctions;

	/**
	 * Creates a new migration step with row processing
	 *
	 * @param targetTable      target table name.  Must exist in database.
	 * @param rowSource        source rows
	 * @param filter           optional predicate for filter of row.
	 * @param columns          columns list
	 * @param columnFunctions  column filling functions
	 */
	public ServerProcessingMigrationStep(SqlIdentifier targetTable,
		Source rowSource,
		@Nullable Predicate<IRow> filter,
		ImmutableList<SqlIdentifier> columns,
		ImmutableList<Function<IRow, ConstantSqlExpression>> columnFunctions)
	{
		Preconditions.checkNotNull(targetTable, "targetTable must not be null");
		Preconditions.checkNotNull(rowSource, "rowSource must not be null");
		Preconditions.checkNotNull(columns, "columns must not be null");
		Preconditions.checkNotNull(columnFunctions, "columnFunctions must not be null");
		// Column i is filled by function i, so both lists must line up one to one and cannot be
		// empty.
		Preconditions.checkArgument(!columns.isEmpty(), "columns must not be empty");
		Preconditions.checkArgument(columns.size() == columnFunctions.size(),
			"columns and columnFunction must have same size");

		this.filter = filter;
		this.targetTable = targetTable;
		this.rowSource = rowSource;
		this.columns = columns;
		this.columnFunctions = columnFunctions;
	}


	@Override
	public MigrationStepResult run(MigrationContext context)
	{
		StopWatch sw = StopWatch.newMillisInstance();
		sw.start();
		LOGGER.debug("Migration with server processing for table {} started.", targetTable.getName());

		ISqlConnection sqlConnection = context.getSqlConnection();

		// The row set is closed by try-with-resources, even when an insert fails.
		try (IRowSet rowSet = context.getSourceProcessor().createRowSet(rowSource))
		{
			List<SqlOperator> inserts = Lists.newArrayListWithCapacity(INSERT_PORTION);
			// A transaction is open before the first row is read, so every portion is executed
			// inside one.
			sqlConnection.beginTransaction();
			while (rowSet.next())
			{
				IRow row = rowSet.getRow();
				if (filter == null || filter.test(row))
				{
					inserts.add(SqlOperators.insert(targetTable, columns,
						columnFunctions.stream().map(f -> f.apply(row)).collect(Collectors.toList())));
				}
				// The size check runs after every row, including rows the filter rejects. A
				// portion is flushed at exactly INSERT_PORTION inserts. For example, 2500 accepted
				// rows give two committed portions of 1000, and the last 500 are written after the
				// loop.
				if (inserts.size() >= INSERT_PORTION)
				{
					sqlConnection.executeBatch(inserts);
					inserts.clear();
					sqlConnection.commit();

					// A new transaction starts immediately so the next portion is also covered.
					// Portions already committed stay in the table if a later one fails.
					sqlConnection.beginTransaction();
				}
			}
			if (!inserts.isEmpty())
			{
				sqlConnection.executeBatch(inserts);
			}
			// The commit runs even when nothing is pending, to close the transaction opened last.
			sqlConnection.commit();
		}
		LOGGER.debug("Migration with server processing for table {} was completed in {} millis.",
			targetTable.getName(),
			sw.stop());

		return new MigrationStepResult();
	}

}
