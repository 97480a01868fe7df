/*
 * Makes each listed index a clustered index with the expected columns and uniqueness. Current
 * indexes are read through introspection and keyed by table and index name; a listed index absent
 * from the database raises MigratorException. An index is recreated only when its columns,
 * uniqueness or clustering differ, and matching ones are left untouched.
 */
package com._1c.dmf.internal.migrator.migration.mssql;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.MigrationContext;
import com._1c.dmf.migrator.MigratorException;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * MsSql implementation of change clustered index feature
 */
public class MsSqlChangeClusteredIndexesStep implements IMigrationStep
{
	private final ImmutableList<ClusteredIndexInfo> indexes;

	public MsSqlChangeClusteredIndexesStep(ImmutableList<ClusteredIndexInfo> indexes)
	{
		Preconditions.checkNotNull(indexes, "indexes must not be null");
		this.indexes = indexes;
	}

	@Override
	public MigrationStepResult run(MigrationContext context)
	{
		// Maps.uniqueIndex throws IllegalArgumentException if two introspected indexes share the
		// same table and index name.
		Map<DbObjectName, CreateIndexOperator> existingIndexes = Maps.uniqueIndex(
			context.getDatabaseIntrospection().getIndexes(),
			index -> DbObjectName.indexName(index.getTableName(), index.getIndexName()));

		for (ClusteredIndexInfo indexInfo : indexes)
		{
			CreateIndexOperator existingIndex = existingIndexes.get(indexInfo.getName());
			if (existingIndex == null)
			{
				throw new MigratorException(
					IMessagesList.Messages.database_does_not_contain_index(indexInfo.getName()));
			}
			// Any single mismatch triggers recreation, e.g. a unique database index listed as
			// non-unique is rebuilt.
			if (!existingIndex.getColumnNames().equals(indexInfo.getColumns()) ||
				existingIndex.isUnique() != indexInfo.isUnique() ||
				!existingIndex.isClustered())
			{
				String tablespace = indexInfo.getIndexTableSpace();
				if (SqlOperators.clustered())
				{
					tablespace = ""; // clustered index is created without a tablespace
				}
				// The index name's parent name serves as the table name.
				context.getSqlConnection().execute(
					SqlOperators.createIndex(
						indexInfo.getName().getName(),
						indexInfo.getName().getParentName(),
						indexInfo.isUnique(),
						SqlOperators.clustered(),
						indexInfo.getColumns(),
						SqlOperators.dropExisting(),
						tablespace));
			}
		}
		return new MigrationStepResult();
	}
}
