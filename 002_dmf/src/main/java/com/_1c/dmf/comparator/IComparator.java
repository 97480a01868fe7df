package com._1c.dmf.comparator;

import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.configuration.ConfigurationModel;

/**
 * Интерфейс, выполняющий сравнение конфигураций DMF.
 */
public interface IComparator {
    /**
     * Выполняет сравнение конфигураций и возвращает описание всех изменений сущностей и их колонок.
     *
     * @param oldConfiguration старая конфигурация
     * @param newConfiguration новая конфигурация
     */
    ChangesModel compare(ConfigurationModel oldConfiguration, ConfigurationModel newConfiguration);
}
