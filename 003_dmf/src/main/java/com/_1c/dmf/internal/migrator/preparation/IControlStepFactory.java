/*
 * Contract for turning a Control operation into migration steps, with an ignore-errors flag.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.model.migration.Control;

import java.util.List;

public interface IControlStepFactory {
  List<IMigrationStep> create(Control control, boolean ignoreErrors);
}
