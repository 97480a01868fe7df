/*
 * Reads one attribute through an entity reference. Type and nullability come from the attribute;
 * the reference only tells which rows the value is read from.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.EntityReference;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The value of an attribute in the rows of an entity reference.
 */
public final class AttributeExpression extends Expression {

    private final EntityReference entityReference;
    private final Attribute attribute;

    AttributeExpression(EntityReference entityReference, Attribute attribute) {
        Preconditions.checkNotNull(entityReference, "entityReference must not be null");
        Preconditions.checkNotNull(attribute, "attribute must not be null");
        this.entityReference = entityReference;
        this.attribute = attribute;
    }

    public EntityReference getEntityReference() {
        return entityReference;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public DataTypeList getTypes() {
        // The reference has no effect on the type: the same attribute reached through two
        // references yields the same type list.
        return attribute.getTypes();
    }

    @Override
    public boolean isNullable() {
        return attribute.isNullable();
    }

    @Override
    List<?> parts() {
        // The reference is part of the node's parts, so one attribute read through two different
        // references gives different parts.
        return Arrays.asList(entityReference, attribute);
    }
}
