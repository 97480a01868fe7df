package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.ExtZone;

import javax.annotation.Nullable;

/**
 * Описывает текущее состояние сравнения.
 */
public interface IComparisonContext {
    /**
     * Возвращает исходную конфигурацию dmf.
     */
    ConfigurationModel getOldConfigurationModel();

    /**
     * Возвращает индекс исходной конфигурации dmf.
     */
    IConfigurationModelIndex getOldConfigurationModelIndex();

    /**
     * Возвращает целевую конфигурацию dmf.
     */
    ConfigurationModel getNewConfigurationModel();

    /**
     * Возвращает индекс целевой конфигурации dmf.
     */
    IConfigurationModelIndex getNewConfigurationModelIndex();

    /**
     * Возвращает представление старой модели сущностей.
     *
     * @param extZone зона расширения, может быть {@code null}
     */
    IOldEntitiesModelParameterHolder getOldModel(@Nullable ExtZone extZone);
}
