package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IConverter;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.model.changes.Control;

/**
 * Описывает абстракцию, предназначенную для создания контрола.
 */
public interface IControlConverter
        extends IConverter<INewEntityParameterHolder, IEntityComparisonContext> {
    /**
     * Генерирует контрол, который будет добавлен к измененной сущности.
     */
    Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder newEntity);
}
