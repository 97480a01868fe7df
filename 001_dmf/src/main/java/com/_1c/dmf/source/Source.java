package com._1c.dmf.source;

/**
 * Источник данных: декларативное описание набора строк. Экземпляры создаются фабрикой {@link Sources}.
 */
public abstract class Source {

    Source() {
    }
}
