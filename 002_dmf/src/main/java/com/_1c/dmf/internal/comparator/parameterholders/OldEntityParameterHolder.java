/*
 * Wraps an entity as a parameter holder bound to the old configuration model and lets predicates
 * walk from it: up to its parent entity or its entities model, and down to its attributes, each
 * wrapped as an old holder. Attribute lookups by marker or by parameter value query the context's
 * old-model index for this entity alone. tryFind allows zero or one match, and find requires
 * exactly one.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * {@linkplain IOldEntityParameterHolder Parameter holder} for entity in old configuration model.
 */
public class OldEntityParameterHolder extends EntityParameterHolder implements IOldEntityParameterHolder {

	public OldEntityParameterHolder(Entity entity) {
		super(entity);
	}

	@Override
	protected ConfigurationModel getModel(IComparisonContext context) {
		// Rejects an entity from any other entities model with IllegalArgumentException, so the
		// old configuration model is never returned for an entity it does not hold.
		Preconditions.checkArgument(getEntity().getModel().equals(context.getOldConfigurationModel().getEntitiesModel()),
				"Old configuration model in context does not contain entity \"%s\"", getEntity());
		return context.getOldConfigurationModel();
	}

	@Nullable
	@Override
	public IOldEntityParameterHolder getParent() {
		// A root entity gives null, so callers walking up the parent chain stop there.
		return getEntity().hasParent() ? new OldEntityParameterHolder(getEntity().getParent()) : null;
	}

	@Nullable
	@Override
	public IAttributeParameterHolder getItemByName(String name) {
		// Checking first means getAttributeByName is only called with a name the entity has; an
		// unknown name yields null.
		if (!getEntity().hasAttribute(name)) {
			return null;
		}
		return new OldAttributeParameterHolder(getEntity().getAttributeByName(name));
	}

	@Override
	public Stream<IOldAttributeParameterHolder> getItems() {
		// Each attribute gets a fresh holder, in the order getAttributes yields them.
		return getEntity().getAttributes().stream().map(OldAttributeParameterHolder::new);
	}

	@Override
	public IOldEntitiesModelParameterHolder getOwner() {
		// The entity's extension zone is passed along, so lookups made through the owner filter by
		// this entity's zone.
		return new OldEntitiesModelParameterHolder(getEntity().getModel(), getEntity().getExtZone());
	}

	@Nullable
	@Override
	public IOldAttributeParameterHolder tryFind(IComparisonContext context,
			NamedParameterPointer<Object> markerParameter) {
		// Only this entity's attributes are searched; with more than one hit, all of them are
		// comma-joined into the ComparatorException.
		Collection<Attribute> attributes = context.getOldConfigurationModelIndex()
				.getAttributesWithParameter(getEntity(), markerParameter.getName());
		if (attributes.size() > 1) {
			throw new ComparatorException(IMessagesList.Messages.entity_has_more_than_one_attribute_with_marker(
					getEntity(), Joiner.on(", ").join(attributes), markerParameter));
		}
		// Size is 0 or 1 at this point, so getOnlyElement cannot throw.
		return attributes.isEmpty() ? null : new OldAttributeParameterHolder(Iterables.getOnlyElement(attributes));
	}

	@Nullable
	@Override
	public <V> IOldAttributeParameterHolder tryFind(IComparisonContext context,
			NamedParameterPointer<V> parameterPointer, V value) {
		// Matches name and value together, whereas the marker lookup needs the name only.
		Collection<Attribute> attributes = context.getOldConfigurationModelIndex()
				.getAttributesWithParameterValue(getEntity(), parameterPointer.getName(), value);
		if (attributes.size() > 1) {
			throw new ComparatorException(IMessagesList.Messages.entity_has_more_than_one_attribute_with_parameter(
					getEntity(), Joiner.on(", ").join(attributes), parameterPointer, value));
		}
		return attributes.isEmpty() ? null : new OldAttributeParameterHolder(Iterables.getOnlyElement(attributes));
	}

	@Override
	public IOldAttributeParameterHolder find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
		// A null from tryFind means no match, since duplicates have already thrown there.
		IOldAttributeParameterHolder result = tryFind(context, markerParameter);
		if (result == null) {
			throw new NoSuchElementException(IMessagesList.Messages.entity_has_no_attribute_with_marker(getEntity(),
					markerParameter));
		}
		return result;
	}

	@Override
	public <V> IOldAttributeParameterHolder find(IComparisonContext context, NamedParameterPointer<V> parameterPointer,
			V value) {
		IOldAttributeParameterHolder result = tryFind(context, parameterPointer, value);
		if (result == null) {
			throw new NoSuchElementException(IMessagesList.Messages.entity_has_no_attribute_with_parameter(getEntity(),
					parameterPointer, value));
		}
		return result;
	}
}
