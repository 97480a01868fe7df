/*
 * Contract for one comparison run that is fed entities through processEntity and then reports the
 * migrations and controls it produced and the relation groups on each side.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Entity;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public interface IComparisonProcess {

    Set<Migration> getProcessedMigrations();

    Set<Control> getProcessedControls();

    Set<ImmutableSet<Entity>> getSourceEntityRelations();

    Set<ImmutableSet<Entity>> getTargetEntityRelations();

    void processEntity(Entity entity);

}
