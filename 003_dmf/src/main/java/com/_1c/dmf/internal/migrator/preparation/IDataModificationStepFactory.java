/*
 * Contract for turning a DataModification operation into a list of migration steps.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.DataModification;

import java.util.List;

public interface IDataModificationStepFactory {
  List<IMigrationStep> create(DataModification dataModification);
}
