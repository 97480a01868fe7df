package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;

import javax.annotation.Nullable;

/**
 * Описывает абстракцию, предназначенную для создания выражения, описывающего перенос и преобразование данных из
 * изменяемой колонки сущности.
 */
public interface IAttributeConverter
        extends IConverter<INewAttributeParameterHolder, IAttributeComparisonContext> {
    /**
     * Returns the priority of this converter-modifier, which is one of the ConverterPriority
     * values ABSOLUTE, SECONDARY or POST.
     */
    ConverterPriority getPriority();

    /**
     * Возвращает выражение преобразования для нового атрибута на основе базового выражения.
     */
    Expression getConvertExpression(IAttributeComparisonContext comparisonContext,
            @Nullable Expression baseExpression, INewAttributeParameterHolder newAttribute);
}
