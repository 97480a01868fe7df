/*
 * Picks every entity that has the EXTENSION parameter, applies no validation, and reads its rows
 * from the old-model entity found by that parameter's value. The lookup uses
 * Correlations.oldExtensionObject in the same extension zone.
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
 * Сопоставляет сущности с параметром {@code Parameters.EXTENSION} сущностям-расширениям старой модели.
 */
public class ExtensionEntityConverter implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // No MD_OBJECT_ID test is made, so matching is by the EXTENSION value alone.
        return CommonPredicates.has(Parameters.EXTENSION);
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder,? super IEntityComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    /**
     * Берёт строки из соответствующей сущности-расширения старой модели.
     */
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder p) {
        return ImmutableList.of(
                ParameterHolders.fromEntity(Correlations.oldExtensionObject(context, p))
        );
    }
}
