/*
 * Entity holder bound to the new configuration model. Parameter lookups go to the context's new
 * model after checking that the entity belongs to it, and navigation returns further new-model
 * holders for the parent, the attributes and the owning entities model. Attribute lookups by
 * marker or by parameter value query the context's new-model index with this entity. Several
 * matches throw ComparatorException; no match gives null from tryFind and NoSuchElementException
 * from find.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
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

public class NewEntityParameterHolder extends EntityParameterHolder
        implements INewEntityParameterHolder {

    public NewEntityParameterHolder(Entity entity) {
        super(entity);
    }

    @Override
    protected ConfigurationModel getModel(IComparisonContext context) {
        // The check compares entities models, so an entity taken from another model fails with
        // IllegalArgumentException, naming the entity, before any parameter is read.
        Preconditions.checkArgument(getEntity().getModel().equals(context.getNewConfigurationModel().getEntitiesModel()),
                "New configuration model in context does not contain entity \"%s\"", getEntity());

        return context.getNewConfigurationModel();
    }

    @Override
    public @Nullable INewEntityParameterHolder getParent() {
        // Returns null for a root entity; otherwise it builds a fresh holder on each call. No
        // holder class here overrides equals, so two holders for the same entity are not equal.
        return getEntity().hasParent() ? new NewEntityParameterHolder(getEntity().getParent()) : null;
    }

    @Override
    public @Nullable IAttributeParameterHolder getItemByName(String itemName) {
        // Returns null when the entity has no attribute of that name, so getAttributeByName is
        // reached only for existing names.
        if (!getEntity().hasAttribute(itemName))
            return null;

        return new NewAttributeParameterHolder(getEntity().getAttributeByName(itemName));
    }

    @Override
    public Stream<INewAttributeParameterHolder> getItems() {
        return getEntity().getAttributes().stream().map(NewAttributeParameterHolder::new);
    }

    @Override
    public INewEntitiesModelParameterHolder getOwner() {
        // The owner keeps this entity's extension zone, so tryFind on it prefers entities of the
        // same zone and falls back to global ones. A null zone limits it to global entities.
        return new NewEntitiesModelParameterHolder(getEntity().getModel(), getEntity().getExtZone());
    }

    @Override
    @SuppressWarnings("Guava")
    public  @Nullable INewAttributeParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        // The index is queried with this entity, and unlike the model-level lookup, no zone
        // filtering is applied.
        Collection<Attribute> attributes =
                context.getNewConfigurationModelIndex().getAttributesWithParameter(getEntity(), markerParameter.getName());
        // Example: if two attributes of this entity both carry the marker, the result is a
        // ComparatorException whose message lists both.
        if (attributes.size() > 1)
            throw new ComparatorException(IMessagesList.Messages.entity_has_more_than_one_attribute_with_marker(
                    getEntity(), Joiner.on(", ").join(attributes), markerParameter));

        return attributes.isEmpty() ? null : new NewAttributeParameterHolder(Iterables.getOnlyElement(attributes));
    }

    @Override
    @SuppressWarnings("Guava")
    public <V> @Nullable INewAttributeParameterHolder tryFind(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        Collection<Attribute> attributes =
                context.getNewConfigurationModelIndex().getAttributesWithParameterValue(getEntity(), parameterPointer.getName(), value);
        if (attributes.size() > 1)
            throw new ComparatorException(IMessagesList.Messages.entity_has_more_than_one_attribute_with_parameter(
                    getEntity(), Joiner.on(", ").join(attributes), parameterPointer, value));

        return attributes.isEmpty() ? null : new NewAttributeParameterHolder(Iterables.getOnlyElement(attributes));
    }

    @Override
    public INewAttributeParameterHolder find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        INewAttributeParameterHolder result = tryFind(context, markerParameter);
        // find is the strict form: it never returns null.
        if (result == null)
            throw new NoSuchElementException(IMessagesList.Messages.entity_has_no_attribute_with_marker(getEntity(), markerParameter));

        return result;
    }

    @Override
    public <V> INewAttributeParameterHolder find(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        INewAttributeParameterHolder result = tryFind(context, parameterPointer, value);
        if (result == null)
            throw new NoSuchElementException(IMessagesList.Messages.entity_has_no_attribute_with_parameter(getEntity(), parameterPointer, value));

        return result;
    }
}
