package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Entity;

import java.util.Set;

/**
 * Описывает абстракцию, предназначенную для создания параметров конвертации по связям.
 */
public interface IRelationsConverter
        extends IConverter<IEntityParameterHolder, IComparisonContext> {

    /**
     * Возвращает связанные сущности для дальнейшей конвертации.
     */
    Set<Entity> getRelatedEntities(IComparisonContext comparisonContext, IEntityParameterHolder oldEntity);
}
