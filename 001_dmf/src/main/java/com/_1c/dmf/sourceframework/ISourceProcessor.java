package com._1c.dmf.sourceframework;

import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;

/**
 * Обработчик источников данных.
 *
 */
public interface ISourceProcessor {

    /**
     * Создает {@link IRowSet набор строк данных} для переданного источника данных, {@code source}.
     *
     * @param source  источник данных, не {@code null}
     *
     * @return набор строк данных, не {@code null}
     *
     * @throws SourceException если источник содержит неподдерживаемые или неизвестные колонки
     */
    IRowSet createRowSet(Source source);
}
