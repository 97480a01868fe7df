/*
 * Refers to the parent row of a row read through an entity reference. The constructor rejects an
 * entity without a parent, so getTypes can read the parent later without its own check. The result
 * is reported as never null.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.EntityReference;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * The reference to the parent row of a nested entity's row. An entity without a parent throws
 * IllegalArgumentException.
 */
public final class ParentRefExpression extends Expression {

    private final EntityReference entityReference;

    ParentRefExpression(EntityReference entityReference) {
        Preconditions.checkNotNull(entityReference, "entityReference must not be null");
        // Checked up front so that getTypes, which calls getParent, only ever sees an entity that
        // has a parent.
        Preconditions.checkArgument(entityReference.getEntity().hasParent(), "Entity %s has no parent",
                entityReference.getEntity());
        this.entityReference = entityReference;
    }

    public EntityReference getEntityReference() {
        return entityReference;
    }

    @Override
    public DataTypeList getTypes() {
        // The type is built from the entity's parent, not from the entity being read.
        return DataTypeList.typeList(DataType.refOne(entityReference.getEntity().getParent()));
    }

    @Override
    public boolean isNullable() {
        // Reported as non-null for every entity reference.
        return false;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(entityReference);
    }
}
