package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;

/**
 * Rows of an entity; their values are read through attribute expressions.
 */
public abstract class EntityReference extends RowSource {

    private final Entity entity;

    EntityReference(Entity entity) {
        Preconditions.checkNotNull(entity, "entity must not be null");
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
