/*
 * Produces temporary table, column and index names of the form prefix_N that do not clash with
 * objects listed in existingObjects. Each kind keeps its own counter, which only grows, so one
 * instance never returns the same name of a kind twice.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.function.Predicate;

class TemporaryNamesManager {

	private static final String TEMP_TABLE_NAME_PREFIX = "TempTableNameOnCommit";
	private static final String TEMP_COLUMN_NAME_PREFIX = "TempColumnNameOnCommit";
	private static final String TEMP_INDEX_NAME_PREFIX = "TempIndexNameOnCommit";

	private final DatabaseObjectCollection existingObjects;
	private int tableCounter = 0;
	private int columnCounter = 0;
	private int indexCounter = 0;

	TemporaryNamesManager(DatabaseObjectCollection existingObjects) {
		this.existingObjects = existingObjects;
	}

	public SqlIdentifier getNextTempTableName() {
		tableCounter = getNextCounter(tableCounter, TEMP_TABLE_NAME_PREFIX,
				name -> existingObjects.getTableOrViewName(name) == null);
		return getSqlIdentifier(TEMP_TABLE_NAME_PREFIX, tableCounter);
	}

	public SqlIdentifier getNextTempColumnName(SqlIdentifier tableName) {
		// The column counter is shared by all tables, so names stay distinct even across different
		// tables.
		columnCounter = getNextCounter(columnCounter, TEMP_COLUMN_NAME_PREFIX,
				name -> !existingObjects.getColumnNames(tableName).contains(name));
		return getSqlIdentifier(TEMP_COLUMN_NAME_PREFIX, columnCounter);
	}

	public SqlIdentifier getNextTempIndexName() {
		indexCounter = getNextCounter(indexCounter, TEMP_INDEX_NAME_PREFIX,
				name -> existingObjects.getTablesWithIndex(name).isEmpty());
		return getSqlIdentifier(TEMP_INDEX_NAME_PREFIX, indexCounter);
	}

	/**
	 * Starts at counter+1 and steps up until check accepts the name. For example, counter 0 with
	 * _1 taken and _2 free returns 2.
	 */
	private int getNextCounter(int counter, String prefix, Predicate<SqlIdentifier> check) {
		do {
			counter++;
		} while (!check.test(getSqlIdentifier(prefix, counter)));
		return counter;
	}

	private SqlIdentifier getSqlIdentifier(String prefix, int counter) {
		return SqlIdentifier.name(prefix + "_" + counter);
	}

}
