/*
 * Base for holders that wrap a whole entities model together with an optional extension zone.
 * Subclasses use filterByZone to narrow index results to the entities visible from that zone, and
 * they pick the configuration model through getModel.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.ExtZone;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class EntitiesModelParameterHolder implements IEntitiesModelParameterHolder {
    private final EntitiesModel entitiesModel;
    /**
     * Null means no zone, and then only global entities are visible.
     */
    private final ExtZone extZone;

    protected EntitiesModelParameterHolder(EntitiesModel entitiesModel, @Nullable ExtZone extZone) {
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");

        this.entitiesModel = entitiesModel;
        this.extZone = extZone;
    }

    @Override
    public EntitiesModel getEntitiesModel() {
        return entitiesModel;
    }

    @Override
    public boolean hasParameter(IComparisonContext context, String name) {
        // Parameter queries on the whole model always throw UnsupportedOperationException, so
        // predicates have to ask entity or attribute holders instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public <V> V getParameterValue(IComparisonContext context, String name) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("Guava")
    protected Collection<Entity> filterByZone(Collection<Entity> entities) {
        if (extZone == null)
            return entities.stream().filter(Entity::isGlobal).collect(Collectors.toList());

        // Entities of the same zone take precedence; global ones are the fallback
        List<Entity> inLocal = entities.stream()
                .filter(e -> !e.isGlobal() && extZone.getSeparatorValues().equals(e.getExtZone().getSeparatorValues()))
                .collect(Collectors.toList());
        // Example: with zone Z and input [A global, B in Z, C in Y], the result is [B]; with input
        // [A, C] it falls back to [A]. Zones are compared by separator values, so two zone objects
        // with equal values count as the same zone.
        return inLocal.isEmpty() ? entities.stream().filter(Entity::isGlobal).collect(Collectors.toList()) : inLocal;
    }

    protected abstract ConfigurationModel getModel(IComparisonContext context);
}
