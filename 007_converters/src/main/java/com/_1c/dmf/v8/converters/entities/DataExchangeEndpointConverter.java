/*
 * Handles exchange plans that exist in both models. The condition requires DATA_EXCHANGED_ENDPOINT
 * and an old counterpart found by MD_OBJECT_ID, and the rows are read straight from that old
 * entity. New plans are left to DataExchangeAddThisEndpointConverter.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Для существующего плана обмена исходная таблица идентична целевой.
 */
public class DataExchangeEndpointConverter implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // The negated isNewMdObject guarantees a counterpart, so oldMdObject in createRowSources
        // does not throw for selected entities.
        return CommonPredicates.and(CommonPredicates.has(Parameters.DATA_EXCHANGED_ENDPOINT),
                CommonPredicates.not(Correlations.isNewMdObject()));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    /**
     * Берёт строки из соответствующей сущности старой модели.
     */
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        // A single row source that reads the whole old entity unchanged.
        return ImmutableList.of(
                ParameterHolders.fromEntity(Correlations.oldMdObject(context, entity))
        );
    }
}
