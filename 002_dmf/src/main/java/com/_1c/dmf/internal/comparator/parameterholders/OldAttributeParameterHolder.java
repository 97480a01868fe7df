/*
 * Wraps an attribute as a parameter holder that resolves against the old configuration model, and
 * reaches its owning entity as an old entity holder.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IOldAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com.google.common.base.Preconditions;

/**
 * {@linkplain IOldAttributeParameterHolder Parameter holder} for attribute in old configuration model.
 */
public class OldAttributeParameterHolder extends AttributeParameterHolder implements IOldAttributeParameterHolder {

	public OldAttributeParameterHolder(Attribute attribute) {
		super(attribute);
	}

	@Override
	protected ConfigurationModel getModel(IComparisonContext context) {
		// The attribute's entities model must equal the old model's entities model; otherwise an
		// IllegalArgumentException naming the attribute's entity is thrown before any model is
		// returned.
		Preconditions.checkArgument(getAttribute().getModel().equals(
				context.getOldConfigurationModel().getEntitiesModel()),
				"Old configuration model in context does not contain entity \"%s\"", getAttribute().getEntity());
		return context.getOldConfigurationModel();
	}

	@Override
	public IOldEntityParameterHolder getOwner() {
		// A new holder is built on each call, so repeated calls give distinct objects.
		return new OldEntityParameterHolder(getAttribute().getEntity());
	}
}
