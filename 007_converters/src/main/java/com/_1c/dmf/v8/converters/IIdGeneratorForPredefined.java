package com._1c.dmf.v8.converters;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;

/**
 * Фабрика генерации идентификационных выражений для предопределённых данных.
 */
public interface IIdGeneratorForPredefined {
    /**
     * Создание выражения идентификации для предопределённого элемента.
     *
     * @param ref предопределённый элемент
     * @param newRef новый предопределённый элемент
     * @return выражение для получения идентификатора
     */
    Expression createIdExpression(Entity ref, Expression newRef);
}
