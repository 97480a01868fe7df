package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;

import java.util.Collection;

/**
 * Описывает абстракцию, предназначенную для создания источников строк.
 */
public interface IEntityConverter
        extends IConverter<INewEntityParameterHolder, IEntityComparisonContext> {

    /**
     * Генерирует источники строк для выполнения их переноса на целевую сущность.
     */
    Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext comparisonContext,
            INewEntityParameterHolder newEntity);
}
