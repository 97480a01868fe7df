/*
 * Base adapter that exposes an Entity to converter predicates. Its name comes from the entity, and
 * parameter lookups are resolved in the configuration model that a subclass selects from the
 * context through getModel.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;

public abstract class EntityParameterHolder
        implements IEntityParameterHolder {
    private final Entity entity;

    protected EntityParameterHolder(Entity entity) {
        Preconditions.checkNotNull(entity, "entity must not be null");

        this.entity = entity;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public String getName() {
        return entity.getName();
    }

    @Override
    public boolean hasParameter(IComparisonContext context, String name) {
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(name, "name must not be null");

        // Both has and getValue read the entity's parameter set from that model, so a subclass
        // whose getModel throws makes both methods fail before any lookup happens.
        return getModel(context).getParameters(entity).has(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getParameterValue(IComparisonContext context, String name) {
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(name, "name must not be null");

        // Unchecked cast: a wrong V shows up as ClassCastException at the caller.
        return (V) getModel(context).getParameters(entity).getValue(name);
    }

    @Override
    public String toString() {
        return entity.getName();
    }

    protected abstract ConfigurationModel getModel(IComparisonContext context);
}
