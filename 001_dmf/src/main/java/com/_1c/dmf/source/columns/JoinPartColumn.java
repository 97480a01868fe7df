/*
 * Describes one value of a joined row as a function applied to either the left or the right input
 * row, as chosen by Part. Both fields are required, and the constructor throws
 * NullPointerException if either is null.
 */
package com._1c.dmf.source.columns;

import com._1c.dmf.source.IRow;
import com.google.common.base.Preconditions;

import java.util.function.Function;

/**
 * Значение строки соединения: функция над строкой левой или правой части.
 */
public class JoinPartColumn {

    /**
     * Часть соединения.
     */
    public enum Part {
        LEFT,
        RIGHT
    }

    private final Part joinPart;
    private final Function<IRow, Object> function;

    public JoinPartColumn(Part joinPart, Function<IRow, Object> function) {
        this.joinPart = Preconditions.checkNotNull(joinPart, "joinPart must not be null");
        this.function = Preconditions.checkNotNull(function, "function must not be null");
    }

    public Part getJoinPart() {
        return joinPart;
    }

    public Function<IRow, Object> getFunction() {
        return function;
    }
}
