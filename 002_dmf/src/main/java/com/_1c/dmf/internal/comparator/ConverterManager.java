/*
 * Picks, from the injected storage, the converters that apply to one object being compared. Each
 * public method takes one storage collection and hands it, with the context and the holder, to a
 * shared generic filter. A converter is kept when its convert condition matches, and each kept
 * converter must then pass its validator or a ComparatorException is thrown. Both checks run
 * lazily, inside the returned stream, only as the caller consumes it.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IConverter;
import com._1c.dmf.comparator.IConverterStorage;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.stream.Stream;

public class ConverterManager implements IConverterManager {
    /**
     * Guice fills this field by field injection, so it is null until the injector has populated
     * the instance; creating the class with new leaves it unset.
     */
    @Inject
    private IConverterStorage storage;

    @Override
    public Stream<IEntityConverter> getConvertersForEntity(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        return getConverters(storage.getEntityConverters(), context, entity);
    }

    @Override
    public Stream<IFilterConverter> getFilterConverters(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        return getConverters(storage.getFilterConverters(), context, entity);
    }

    @Override
    public Stream<IAttributeConverter> getAttributeConverters(IAttributeComparisonContext context, INewAttributeParameterHolder attribute) {
        return getConverters(storage.getAttributeConverters(), context, attribute);
    }

    @Override
    public Stream<IControlConverter> getControlConverters(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        return getConverters(storage.getControlConverters(), context, entity);
    }

    @Override
    public Stream<IRelationsConverter> getRelationsConverters(IComparisonContext context, IEntityParameterHolder entity) {
        return getConverters(storage.getRelationsConverters(), context, entity);
    }

    @SuppressWarnings("Guava")
    private <PH extends IParametersHolder, C extends IComparisonContext, T extends IConverter<PH, C>> Stream<T> getConverters(Collection<T> converterCollection, C context, PH object) {
        return converterCollection.stream()
                .filter(converter -> converter.getConvertCondition().match(context, object))
                .peek(converter -> {
                    if (!converter.getValidator().match(context, object)) {
                        throw new ComparatorException(IMessagesList.Messages.object_is_not_valid(object, converter));
                    }
                });
    }
}
