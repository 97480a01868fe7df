package com._1c.dmf.source;

import java.util.List;
import java.util.function.Function;

/**
 * Нумерует строки первоначального источника внутри окон; номер читается колонкой
 * {@link com._1c.dmf.source.columns.RowNumber}.
 */
public class RowNumeratorSource extends Source {

    private final Source source;
    private final List<Function<IRow, Object>> window;
    private final Function<IRow, Integer> startNumber;

    RowNumeratorSource(Source source, List<Function<IRow, Object>> window, Function<IRow, Integer> startNumber) {
        this.source = source;
        this.window = window;
        this.startNumber = startNumber;
    }

    public Source getSource() {
        return source;
    }

    /**
     * @return непустой список функций, значения которых задают окно строки
     */
    public List<Function<IRow, Object>> getWindow() {
        return window;
    }

    /**
     * @return номер, после которого нумеруется окно (неотрицательный)
     */
    public Function<IRow, Integer> getStartNumber() {
        return startNumber;
    }
}
