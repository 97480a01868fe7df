/*
 * Wraps an entities model, with an optional extension zone, as a parameter holder bound to the old
 * configuration model, whose items are old entity holders. Lookups by marker parameter or by
 * parameter value query the context's old-model index and pass the hits through the inherited
 * filterByZone before counting them. tryFind returns null for no match, a holder for one, and
 * throws ComparatorException for several. find builds on tryFind and turns the null case into
 * NoSuchElementException.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.ExtZone;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * {@linkplain IOldEntitiesModelParameterHolder Parameter holder} for entities model in old configuration model.
 */
public class OldEntitiesModelParameterHolder extends EntitiesModelParameterHolder
		implements IOldEntitiesModelParameterHolder {

	public OldEntitiesModelParameterHolder(EntitiesModel entitiesModel, @Nullable ExtZone extZone) {
		super(entitiesModel, extZone);
	}

	@Override
	protected ConfigurationModel getModel(IComparisonContext context) {
		// Unlike the entity and attribute holders, no membership check is made here; the old model
		// is returned as is.
		return context.getOldConfigurationModel();
	}

	@Override
	public Stream<IOldEntityParameterHolder> getItems() {
		// Each entity is wrapped in a fresh holder as the stream is consumed.
		return getEntitiesModel().stream().map(OldEntityParameterHolder::new);
	}

	@Nullable
	@Override
	public IOldEntityParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
		// The index matches by parameter name only, so any entity carrying the marker counts
		// whatever its value; entities dropped by filterByZone never count toward the duplicate
		// error below.
		Collection<Entity> entities = filterByZone(
				context.getOldConfigurationModelIndex().getEntitiesWithParameter(markerParameter.getName()));
		if (entities.size() > 1) {
			// All matching entities are comma-joined into the message so the duplicates can be
			// told apart.
			throw new ComparatorException(IMessagesList.Messages.model_has_more_than_one_entity_with_marker(
					Joiner.on(", ").join(entities), markerParameter));
		}
		// Size is 0 or 1 at this point, so getOnlyElement cannot throw.
		return entities.isEmpty() ? null : new OldEntityParameterHolder(Iterables.getOnlyElement(entities));
	}

	@Nullable
	@Override
	public <V> IOldEntityParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<V> parameterPointer,
			V value) {
		// Same flow as the marker lookup, but the index must match both the parameter name and the
		// given value.
		Collection<Entity> entities = filterByZone(context.getOldConfigurationModelIndex()
				.getEntitiesWithParameterValue(parameterPointer.getName(), value));
		if (entities.size() > 1) {
			throw new ComparatorException(IMessagesList.Messages.model_has_more_than_one_entity_with_parameter(
					Joiner.on(", ").join(entities), parameterPointer, value));
		}
		return entities.isEmpty() ? null : new OldEntityParameterHolder(Iterables.getOnlyElement(entities));
	}

	@Override
	public IOldEntityParameterHolder find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
		// Delegating keeps the uniqueness rule and its ComparatorException in one place; this
		// method only adds the not-found case.
		IOldEntityParameterHolder result = tryFind(context, markerParameter);
		if (result == null) {
			throw new NoSuchElementException(IMessagesList.Messages.model_has_no_entity_with_marker(markerParameter));
		}
		return result;
	}

	@Override
	public <V> IOldEntityParameterHolder find(IComparisonContext context, NamedParameterPointer<V> parameterPointer,
			V value) {
		IOldEntityParameterHolder result = tryFind(context, parameterPointer, value);
		if (result == null) {
			throw new NoSuchElementException(
					IMessagesList.Messages.model_has_no_entity_with_parameter(parameterPointer, value));
		}
		return result;
	}
}
