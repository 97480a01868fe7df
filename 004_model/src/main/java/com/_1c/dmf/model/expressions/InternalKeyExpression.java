/*
 * Gives the binary key of the rows that an EntityReference points at. There is one fixed binary
 * type whatever the reference, and the result is declared never null. Two nodes are equal when
 * their entity references are equal.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.EntityReference;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * The 16-byte key that identifies a row of an entity reference.
 */
public final class InternalKeyExpression extends Expression {

    private final EntityReference entityReference;

    InternalKeyExpression(EntityReference entityReference) {
        Preconditions.checkNotNull(entityReference, "entityReference must not be null");
        this.entityReference = entityReference;
    }

    public EntityReference getEntityReference() {
        return entityReference;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.binary(16, false));
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(entityReference);
    }
}
