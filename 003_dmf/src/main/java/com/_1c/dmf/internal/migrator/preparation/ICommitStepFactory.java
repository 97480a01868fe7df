/*
 * Contract for building a commit's migration steps from the schema creation, the commit and the
 * objects already in the database. CommitStep also carries the temporary renames made and a
 * TableCommitMap, whose types match the inputs of the clear factory and, for the renames, the
 * revert factory.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.sql.operators.RenameOperator;
import com.google.common.collect.ImmutableList;

public interface ICommitStepFactory {
  CommitStep create(SchemaCreation schemaCreationOperation, Commit commitOperation,
                    DatabaseObjectCollection existingObjects);

  /**
   * Immutable holder returned by create; the getters return the lists exactly as given to the
   * constructor.
   */
  class CommitStep {
    private final ImmutableList<IMigrationStep> commitMigrationSteps;
    private final ImmutableList<RenameOperator> temporaryRenames;
    private final TableCommitMap tableCommitMap;

    public CommitStep(ImmutableList<IMigrationStep> commitMigrationSteps,
                      ImmutableList<RenameOperator> temporaryRenames,
                      TableCommitMap tableCommitMap) {
      this.commitMigrationSteps = commitMigrationSteps;
      this.temporaryRenames = temporaryRenames;
      this.tableCommitMap = tableCommitMap;
    }

    public ImmutableList<IMigrationStep> getMigrationSteps() {
      return commitMigrationSteps;
    }

    public ImmutableList<RenameOperator> getTemporaryRenames() {
      return temporaryRenames;
    }

    public TableCommitMap getTableCommitMap() {
      return tableCommitMap;
    }
  }
}
