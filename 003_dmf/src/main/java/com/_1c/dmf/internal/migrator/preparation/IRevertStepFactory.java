/*
 * Contract for building the steps that undo a migration model, given the temporary renames made
 * while preparing its commit.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sql.operators.RenameOperator;

import java.util.List;

public interface IRevertStepFactory {
  List<IMigrationStep> create(MigrationModel migrationModel, List<RenameOperator> temporaryRenames);
}
