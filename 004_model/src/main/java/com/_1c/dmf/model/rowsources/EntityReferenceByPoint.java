package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;
import com.google.common.base.Preconditions;

/**
 * The row of an entity that a reference value points to, as in reference.Attribute.
 */
public class EntityReferenceByPoint extends EntityReference {

    private final Expression referenceExpression;

    EntityReferenceByPoint(Expression referenceExpression, Entity entity) {
        super(entity);
        Preconditions.checkNotNull(referenceExpression, "referenceExpression must not be null");
        this.referenceExpression = referenceExpression;
    }

    public Expression getReferenceExpression() {
        return referenceExpression;
    }
}
