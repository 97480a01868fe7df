package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;

/**
 * Описывает текущее состояние сравнения.
 */
public interface IAttributeComparisonContext extends IRowSourceComparisonContext {
    /**
     * Возвращает представление старой модели сущностей.
     */
    IOldEntitiesModelParameterHolder getOldModel();

    /**
     * Возвращает выражение, описывающее преобразование для указанного атрибута.
     */
    public Expression getConvertExpression(Attribute attribute);
}
