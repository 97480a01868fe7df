/*
 * Sets PARENT to the empty reference of the attribute's entity for the ids chosen by
 * changedParentToNullPredefined, ignoring the new parent id passed in.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.changedParentToNullPredefined;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;

public class ChangedParentToNullPredefined extends ChangedParentPredefined {

    public ChangedParentToNullPredefined() {
        // Selects predefined items whose parent has become empty.
        super(changedParentToNullPredefined());
    }

    /**
     * The returned empty reference is not nullable, so the base class's coalesce step is not
     * needed here.
     */
    @Override
    protected Expression newParentId(IAttributeComparisonContext context, INewAttributeParameterHolder attr,
            Expression predefinedParentId) {
        // устанавливаем пустую ссылку
        return Expressions.nullRef(attr.getAttribute().getEntity().getName());
    }
}
