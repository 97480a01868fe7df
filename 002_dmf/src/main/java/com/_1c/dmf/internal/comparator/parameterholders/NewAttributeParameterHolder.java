/*
 * Attribute holder bound to the new configuration model. Every parameter lookup goes to the
 * context's new model, and its owner is an entity holder of the same kind.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com.google.common.base.Preconditions;

public class NewAttributeParameterHolder extends AttributeParameterHolder
        implements INewAttributeParameterHolder {

    public NewAttributeParameterHolder(Attribute attribute) {
        super(attribute);
    }

    @Override
    protected ConfigurationModel getModel(IComparisonContext context) {
        // Rejects, with IllegalArgumentException, any attribute whose entities model is not the
        // new model's, so parameters are never read from the wrong model.
        Preconditions.checkArgument(getAttribute().getModel().equals(context.getNewConfigurationModel().getEntitiesModel()),
                "New configuration model in context does not contain entity \"%s\"", getAttribute().getEntity());

        return context.getNewConfigurationModel();
    }

    @Override
    public INewEntityParameterHolder getOwner() {
        return new NewEntityParameterHolder(getAttribute().getEntity());
    }
}
