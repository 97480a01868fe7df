/*
 * Supplies the SQL Server clustered index change step, inheriting the rest from
 * BaseMigrationStepFactory.
 */
package com._1c.dmf.internal.migrator.migration.mssql;

import com._1c.dmf.internal.migrator.migration.BaseMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * MsSql implementation of migration step factory interface
 */
public class MsSqlMigrationStepFactory extends BaseMigrationStepFactory
{

	public MsSqlMigrationStepFactory() {}

	@Override
	public IMigrationStep createChangeClusteredIndexes(List<ClusteredIndexInfo> indexes)
	{
		// ImmutableList.copyOf rejects null elements with NullPointerException.
		return new MsSqlChangeClusteredIndexesStep(ImmutableList.copyOf(indexes));
	}
}
