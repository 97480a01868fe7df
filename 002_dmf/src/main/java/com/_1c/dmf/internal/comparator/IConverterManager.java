/*
 * Selects, for each kind of converter, the ones that apply to a single object in a given
 * comparison context. Each kind pairs its own context type with a holder for a new-model entity or
 * attribute. Relations converters are the exception: they accept any comparison context and any
 * entity holder.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;

import java.util.stream.Stream;

/**
 * Менеджер конвертеров, выбирающий конвертеры для объекта.
 */
public interface IConverterManager {
    /**
     * Results are streams, so any per-converter checks an implementation attaches, such as the
     * validator check in ConverterManager, run only when the caller consumes them.
     */
    Stream<IEntityConverter> getConvertersForEntity(
            IEntityComparisonContext context, INewEntityParameterHolder entity);

    Stream<IFilterConverter> getFilterConverters(
            IRowSourceComparisonContext context, INewEntityParameterHolder entity);

    Stream<IAttributeConverter> getAttributeConverters(
            IAttributeComparisonContext context, INewAttributeParameterHolder attribute);

    Stream<IControlConverter> getControlConverters(IEntityComparisonContext context, INewEntityParameterHolder entity);

    Stream<IRelationsConverter> getRelationsConverters(
            IComparisonContext context, IEntityParameterHolder entity);
}
