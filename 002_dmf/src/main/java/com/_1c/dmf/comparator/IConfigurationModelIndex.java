package com._1c.dmf.comparator;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;

import java.util.Collection;

/**
 * Индекс метаданных конфигурации dmf.
 */
public interface IConfigurationModelIndex {
    /**
     * Возвращает все сущности, имеющие параметр с указанным именем.
     *
     * @param parameterName имя параметра
     */
    Collection<Entity> getEntitiesWithParameter(String parameterName);

    /**
     * Возвращает все сущности, имеющие параметр с указанным именем и значением.
     *
     * @param parameterName  имя параметра
     * @param parameterValue значение параметра
     */
    Collection<Entity> getEntitiesWithParameterValue(String parameterName, Object parameterValue);

    /**
     * Возвращает все атрибуты указанной сущности, имеющие параметр с указанным именем.
     *
     * @param entity        сущность
     * @param parameterName имя параметра
     */
    Collection<Attribute> getAttributesWithParameter(Entity entity, String parameterName);

    /**
     * Возвращает все атрибуты указанной сущности, имеющие параметр с указанным именем и значением.
     *
     * @param entity         сущность
     * @param parameterName  имя параметра
     * @param parameterValue значение параметра
     */
    Collection<Attribute> getAttributesWithParameterValue(Entity entity, String parameterName, Object parameterValue);
}
