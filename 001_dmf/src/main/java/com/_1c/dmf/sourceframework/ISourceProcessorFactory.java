package com._1c.dmf.sourceframework;

import com._1c.dmf.sqlframework.ISqlConnection;

/**
 * Фабрика создания обработчиков источников
 *
 */
public interface ISourceProcessorFactory {

    /**
     * Создает обработчик источников данных.
     *
     * @param sqlConnection   соединение с БД, не {@code null}
     *
     * @return обработчик источников данных
     */
    ISourceProcessor create(ISqlConnection sqlConnection);
}
