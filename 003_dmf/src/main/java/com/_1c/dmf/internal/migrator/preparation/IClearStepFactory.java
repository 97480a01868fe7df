/*
 * Contract for turning a Clear operation into migration steps, given temporary renames and a table
 * commit map of the kind CommitStep carries.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.Clear;
import com._1c.dmf.sql.operators.RenameOperator;

import java.util.Collection;
import java.util.List;

public interface IClearStepFactory {
  List<IMigrationStep> create(Clear clear, Collection<RenameOperator> temporaryRenames,
                              TableCommitMap tableCommitMap);
}
