package com._1c.dmf.source;

import java.util.List;

/**
 * Фиксированный набор строк; значения строки читаются по имени колонки ({@code String}).
 */
public class FixedDataSource extends Source {

    private final List<String> columns;
    private final List<Object[]> data;

    FixedDataSource(List<String> columns, List<Object[]> data) {
        this.columns = columns;
        this.data = data;
    }

    /**
     * @return уникальные имена колонок в порядке значений строки
     */
    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getData() {
        return data;
    }
}
