/*
 * Base adapter that exposes an Attribute to converter predicates. Name, types and nullability come
 * straight from the attribute. Parameter lookups go to the configuration model that a subclass
 * picks from the comparison context through getModel.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

public abstract class AttributeParameterHolder
        implements IAttributeParameterHolder {
    private final Attribute attribute;

    protected AttributeParameterHolder(Attribute attribute) {
        Preconditions.checkNotNull(attribute, "attribute must not be null");

        this.attribute = attribute;
    }


    @Override
    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public DataTypeList getTypes() {
        return attribute.getTypes();
    }

    @Override
    public boolean isNullable() {
        return attribute.isNullable();
    }

    @Override
    public String getName() {
        return attribute.getName();
    }

    @Override
    public boolean hasParameter(IComparisonContext context, String name) {
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(name, "name must not be null");

        // Parameters are stored in the configuration model, not on the attribute, so the answer
        // depends on which model getModel returns.
        return getModel(context).getParameters(attribute).has(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getParameterValue(IComparisonContext context, String name) {
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(name, "name must not be null");

        // The cast is unchecked: a value of the wrong type fails with ClassCastException only
        // where the caller uses it as V.
        return (V) getModel(context).getParameters(attribute).getValue(name);
    }

    @Override
    public String toString() {
        // Yields entity.attribute, for example Orders.Date.
        return attribute.getEntity().getName() + "." + attribute.getName();
    }

    protected abstract ConfigurationModel getModel(IComparisonContext context);
}
