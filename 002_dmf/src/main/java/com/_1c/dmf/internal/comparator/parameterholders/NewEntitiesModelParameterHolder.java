/*
 * Holder for the entities model of the new configuration, used to locate a single entity through
 * the context's new-model index. Each tryFind asks the index for entities that carry a marker
 * parameter or a given parameter value, then narrows them by extension zone. It returns a holder
 * for the sole match, null when there is none, and throws ComparatorException when there are
 * several. Each find wraps the matching tryFind and turns null into NoSuchElementException.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.INewEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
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

public class NewEntitiesModelParameterHolder extends EntitiesModelParameterHolder
        implements INewEntitiesModelParameterHolder {

    public NewEntitiesModelParameterHolder(EntitiesModel entitiesModel, @Nullable ExtZone extZone) {
        super(entitiesModel, extZone);
    }

    @Override
    protected ConfigurationModel getModel(IComparisonContext context) {
        return context.getNewConfigurationModel();
    }

    @Override
    public Stream<INewEntityParameterHolder> getItems() {
        // Items cover every entity in the model regardless of zone; only tryFind and find apply
        // zone filtering.
        return getEntitiesModel().stream().map(NewEntityParameterHolder::new);
    }

    @Override
    @SuppressWarnings("Guava")
    public @Nullable INewEntityParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        Collection<Entity> entities =
                filterByZone(context.getNewConfigurationModelIndex().getEntitiesWithParameter(markerParameter.getName()));
        // Ambiguity is treated as an error, not resolved by choosing one: the message lists every
        // remaining match.
        if (entities.size() > 1)
            throw new ComparatorException(IMessagesList.Messages.model_has_more_than_one_entity_with_marker(
                    Joiner.on(", ").join(entities), markerParameter));

        // At this point the size is exactly one, so getOnlyElement cannot fail.
        return entities.isEmpty() ? null : new NewEntityParameterHolder(Iterables.getOnlyElement(entities));
    }

    @Override
    @SuppressWarnings("Guava")
    public <V> @Nullable INewEntityParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        Collection<Entity> entities =
                filterByZone(context.getNewConfigurationModelIndex().getEntitiesWithParameterValue(parameterPointer.getName(), value));
        if (entities.size() > 1)
            throw new ComparatorException(IMessagesList.Messages.model_has_more_than_one_entity_with_parameter(
                    Joiner.on(", ").join(entities), parameterPointer, value));

        return entities.isEmpty() ? null : new NewEntityParameterHolder(Iterables.getOnlyElement(entities));
    }

    @Override
    public INewEntityParameterHolder find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        INewEntityParameterHolder result = tryFind(context, markerParameter);
        if (result == null)
            throw new NoSuchElementException(IMessagesList.Messages.model_has_no_entity_with_marker(markerParameter));

        return result;
    }

    @Override
    public <V> INewEntityParameterHolder find(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        INewEntityParameterHolder result = tryFind(context, parameterPointer, value);
        if (result == null)
            throw new NoSuchElementException(IMessagesList.Messages.model_has_no_entity_with_parameter(parameterPointer, value));

        return result;
    }
}
