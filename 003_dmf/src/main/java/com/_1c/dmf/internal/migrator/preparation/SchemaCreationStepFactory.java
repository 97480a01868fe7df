/*
 * Builds one DDL migration step that creates or changes the database structures described by a
 * SchemaCreation, using existingObjects to decide what must be dropped first. Operators go into a
 * single ordered list: new tables with their optional clustered index, then column additions for
 * changed tables, then views. stepFactory wraps that list into one step. An existing table or view
 * with a target name is dropped right before it is recreated, and any clashing column is dropped
 * before it is added again.
 */
package com._1c.dmf.internal.migrator.preparation;

import static com._1c.dmf.internal.migrator.preparation.DdlScriptHelper.dropObject;
import static com._1c.dmf.sql.operators.SqlOperators.addColumn;
import static com._1c.dmf.sql.operators.SqlOperators.alterTable;
import static com._1c.dmf.sql.operators.SqlOperators.clustered;
import static com._1c.dmf.sql.operators.SqlOperators.createIndex;
import static com._1c.dmf.sql.operators.SqlOperators.createTable;
import static com._1c.dmf.sql.operators.SqlOperators.dropColumn;
import static com._1c.dmf.sql.operators.SqlOperators.dropIndex;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Lists.newArrayList;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.model.migration.SchemaCreation.ChangedTable;
import com._1c.dmf.model.migration.SchemaCreation.NewTable;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.AlterTableOperator.AlterTableAction;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Фабрика для предварительных шагов, которые создают/меняют структуры БД.
 */
public class SchemaCreationStepFactory implements ISchemaCreationStepFactory {

	/**
	 * Turns the collected operator list into an executable migration step.
	 */
	private final IMigrationStepFactory stepFactory;

	@Inject
	public SchemaCreationStepFactory(IMigrationStepFactory stepFactory) {
		this.stepFactory = stepFactory;
	}

	/**
	 * Always returns a list with exactly one step. Operator order matters, because each drop must
	 * run before the create that reuses its name.
	 */
	@Override
	public List<IMigrationStep> create(SchemaCreation schemaCreation, DatabaseObjectCollection existingObjects) {
		Builder<SqlOperator> operators = ImmutableList.builder();
		for (NewTable newTable : schemaCreation.getNewTables()) {
			// getTableOrViewName gives null when no table or view has this name, and then no drop
			// is emitted.
			addDropOperatorIfNameNotNull(operators, existingObjects.getTableOrViewName(newTable.getName()));
			operators.add(createTable(newTable.getName(), newTable.getDataTableSpace(), newTable.getColumns()));
			if (newTable.hasClusteredIndex()) {
				SqlIdentifier indexName = newTable.getClusteredIndex().getName();
				// This set may name zero, one or several tables, and only a single holder leads to
				// an index drop.
				Set<SqlIdentifier> tablesWithIndex = existingObjects.getTablesWithIndex(indexName);
				// An existing index with the same name is dropped only when exactly one table
				// holds it and that table is not the one already dropped above. Otherwise no
				// drop is emitted.
				if (tablesWithIndex.size() == 1 && !getOnlyElement(tablesWithIndex).equals(newTable.getName())) {
					// The index is dropped on the table that currently owns it, not on the new
					// table.
					operators.add(dropIndex(getOnlyElement(tablesWithIndex), indexName));
				}
				String tablespace = "";
				operators.add(createIndex(indexName, newTable.getName(), newTable.getClusteredIndex().isUnique(),
						clustered(), newTable.getClusteredIndex().getColumns(), tablespace));
			}
		}
		for (ChangedTable changedTable : schemaCreation.getChangedTables()) {
			Builder<AlterTableAction> newColumns = ImmutableList.builder();
			Set<SqlIdentifier> existingColumns = existingObjects.getColumnNames(changedTable.getTableName());
			// Drops are collected apart from the adds so they can go in their own ALTER TABLE
			// issued first. For example, new columns A and B with A already present give ALTER
			// TABLE DROP A, then ALTER TABLE ADD A, ADD B.
			List<AlterTableAction> columnsToDrop = newArrayList();
			for (Column column : changedTable.getNewColumns()) {
				if (existingColumns.contains(column.getName())) {
					columnsToDrop.add(dropColumn(column.getName()));
				}
				newColumns.add(addColumn(column.getName(), column.getDefinition()));
			}
			// No drop statement is emitted when none of the new columns already exists.
			if (!columnsToDrop.isEmpty()) {
				operators.add(alterTable(changedTable.getTableName(), columnsToDrop));
			}
			operators.add(alterTable(changedTable.getTableName(), newColumns.build()));
		}
		for (CreateViewOperator view : schemaCreation.getViews()) {
			// Views follow the same drop-then-create pattern as tables, and the supplied view
			// operator is added unchanged.
			addDropOperatorIfNameNotNull(operators, existingObjects.getTableOrViewName(view.getName()));
			operators.add(view);
		}
		return ImmutableList.of(stepFactory.createDdlStep(operators.build()));
	}

	/**
	 * Добавляет операцию drop объекта, только если имя объекта не равно null.
	 */
	private void addDropOperatorIfNameNotNull(Builder<SqlOperator> operators, @Nullable DbObjectName name) {
		if (name != null) {
			operators.add(dropObject(name));
		}
	}

}
