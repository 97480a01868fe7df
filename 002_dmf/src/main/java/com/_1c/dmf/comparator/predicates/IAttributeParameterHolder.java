package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.Attribute;

/**
 * Используется для хранения набора параметров с описанием колонки изменяемой таблицы.
 */
public interface IAttributeParameterHolder
        extends IColumnParametersHolder<IEntityParameterHolder> {

    /**
     * Возвращает описание атрибута.
     */
    Attribute getAttribute();
}
