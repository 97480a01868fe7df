package com._1c.dmf.source;

/**
 * Строка набора данных. Ключ колонки зависит от вида источника, из которого получена строка.
 */
public interface IRow {

    /**
     * @param column  ключ колонки, не {@code null}
     *
     * @return значение колонки, может быть {@code null}
     *
     * @throws SourceException если строка не содержит такой колонки
     */
    Object getObject(Object column);
}
