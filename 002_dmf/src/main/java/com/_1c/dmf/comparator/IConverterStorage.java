package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.IFilterConverter;

import java.util.Set;

/**
 * Описывает хранилище конвертеров.
 */
public interface IConverterStorage {
    /**
     * Возвращает набор конвертеров сущности.
     */
    Set<IEntityConverter> getEntityConverters();

    /**
     * Возвращает набор конвертеров фильтра.
     */
    Set<IFilterConverter> getFilterConverters();

    /**
     * Возвращает набор конвертеров атрибутов.
     */
    Set<IAttributeConverter> getAttributeConverters();

    /**
     * Возвращает набор конвертеров контролов.
     */
    Set<IControlConverter> getControlConverters();

    /**
     * Возвращает набор конвертеров связей.
     */
    Set<IRelationsConverter> getRelationsConverters();
}
