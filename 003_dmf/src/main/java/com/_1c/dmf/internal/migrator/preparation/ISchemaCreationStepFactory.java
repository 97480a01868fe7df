/*
 * Contract for turning a schema creation into migration steps, using the objects already present
 * in the database.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.SchemaCreation;

import java.util.List;

public interface ISchemaCreationStepFactory {
  List<IMigrationStep> create(SchemaCreation schemaCreation, DatabaseObjectCollection existingObjects);
}
