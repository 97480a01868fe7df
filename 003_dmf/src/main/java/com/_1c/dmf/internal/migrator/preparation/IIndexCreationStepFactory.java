/*
 * Contract for turning new index definitions into migration steps, using the objects already
 * present in the database.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.IndexCreation;

import java.util.List;

public interface IIndexCreationStepFactory {
  List<IMigrationStep> create(IndexCreation indexCreation, DatabaseObjectCollection existingObjects);
}
