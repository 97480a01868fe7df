/*
 * Builds a runnable migration from a migration model and a snapshot of the live database. It first
 * reads tables, columns, indexes and views through introspection into one collection, which the
 * schema creation, index creation and commit step factories all share. Execute steps are assembled
 * in a fixed order: precondition control, schema creation, data transfer, index creation, control,
 * data modification. The commit step's temporary renames and table commit map then feed the clear
 * and revert step factories, so the commit step must be built before them.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.internal.migrator.preparation.DatabaseObjectCollection;
import com._1c.dmf.internal.migrator.preparation.IClearStepFactory;
import com._1c.dmf.internal.migrator.preparation.ICommitStepFactory;
import com._1c.dmf.internal.migrator.preparation.IControlStepFactory;
import com._1c.dmf.internal.migrator.preparation.IDataModificationStepFactory;
import com._1c.dmf.internal.migrator.preparation.IDataTransferStepFactory;
import com._1c.dmf.internal.migrator.preparation.IIndexCreationStepFactory;
import com._1c.dmf.internal.migrator.preparation.IRevertStepFactory;
import com._1c.dmf.internal.migrator.preparation.ISchemaCreationStepFactory;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.inject.Inject;

/**
 * Default implementation of {@link IMigrationFactory} contract.
 */
public class MigrationFactory implements IMigrationFactory
{

	/**
	 * Step factories are field-injected by Guice, so this class must be obtained from the
	 * injector; an instance created with new leaves every factory field null.
	 */
	@Inject
	private IControlStepFactory controlStepFactory;
	@Inject
	private ISchemaCreationStepFactory schemaCreationStepFactory;
	@Inject
	private IDataTransferStepFactory dataTransferStepFactory;
	@Inject
	private IIndexCreationStepFactory indexCreationStepFactory;
	@Inject
	private IDataModificationStepFactory dataModificationStepFactory;
	@Inject
	private ICommitStepFactory commitStepFactory;
	@Inject
	private IClearStepFactory clearStepFactory;
	@Inject
	private IRevertStepFactory revertStepFactory;

	@Override
	public IMigration createMigration(MigrationModel migrationModel, IDatabaseIntrospection databaseIntrospection)
	{
		DatabaseObjectCollection existingDatabaseObjects = collectExistingDatabaseObjects(databaseIntrospection);
		ImmutableList.Builder<IMigrationStep> executeSteps = ImmutableList.<IMigrationStep>builder();

		// The second argument is true only for the precondition control; the later control call
		// passes false.
		executeSteps.addAll(controlStepFactory.create(migrationModel.getPreconditionControl(), true));
		executeSteps.addAll(
			schemaCreationStepFactory.create(migrationModel.getSchemaCreation(), existingDatabaseObjects));
		executeSteps.addAll(dataTransferStepFactory.create(migrationModel.getDataTransfer()));
		executeSteps.addAll(
			indexCreationStepFactory.create(migrationModel.getIndexCreation(), existingDatabaseObjects));
		executeSteps.addAll(controlStepFactory.create(migrationModel.getControl(), false));
		executeSteps.addAll(dataModificationStepFactory.create(migrationModel.getDataModification()));

		// The commit step is built from both the schema creation and commit parts of the model
		// plus the existing objects, and its renames and commit map drive the clear and revert
		// steps below.
		ICommitStepFactory.CommitStep commitStep =
			commitStepFactory.create(migrationModel.getSchemaCreation(), migrationModel.getCommit(),
				existingDatabaseObjects);

		ImmutableList<IMigrationStep> clearSteps =
			ImmutableList.copyOf(
				clearStepFactory.create(migrationModel.getClear(), commitStep.getTemporaryRenames(),
					commitStep.getTableCommitMap()));
		ImmutableList<IMigrationStep> revertSteps =
			ImmutableList.copyOf(
				revertStepFactory.create(migrationModel, commitStep.getTemporaryRenames()));

		// The four lists are passed separately: execute steps, the commit step's own steps, clear
		// steps and revert steps.
		return new Migration(
			executeSteps.build(),
			commitStep.getMigrationSteps(),
			clearSteps,
			revertSteps);
	}

	/**
	 * ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so a view
	 * named like a table makes collection fail.
	 */
	private DatabaseObjectCollection collectExistingDatabaseObjects(IDatabaseIntrospection introspection)
	{
		ImmutableMap.Builder<SqlIdentifier, DbObjectName> tablesAndViews = ImmutableMap.builder();
		// Index name maps to table name; a multimap keeps one index name used on several tables.
		ImmutableMultimap.Builder<SqlIdentifier, SqlIdentifier> indexes = ImmutableMultimap.builder();
		ImmutableMultimap.Builder<SqlIdentifier, SqlIdentifier> columns = ImmutableMultimap.builder();

		for (CreateTableOperator table : introspection.getTables())
		{
			tablesAndViews.put(table.getTableName(), DbObjectName.tableName(table.getTableName()));
			for (Column column : table.getColumns())
			{
				// Each table name collects all its column names; views get no column entries.
				columns.put(table.getTableName(), column.getName());
			}
		}

		for (CreateIndexOperator index : introspection.getIndexes())
		{
			indexes.put(index.getIndexName(), index.getTableName());
		}

		for (String viewName : introspection.getViewNames())
		{
			tablesAndViews.put(SqlIdentifier.name(viewName), DbObjectName.viewName(SqlIdentifier.name(viewName)));
		}

		return DatabaseObjectCollection.databaseObjectCollection(tablesAndViews.build(),
			indexes.build(),
			columns.build());
	}
}
