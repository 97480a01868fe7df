package com._1c.dmf.source;

import java.util.function.Predicate;

/**
 * Соединение двух источников по условию; значения строки читаются колонками
 * {@link com._1c.dmf.source.columns.JoinPartColumn}.
 */
public class JoinedSources extends Source {

    /**
     * Вид соединения.
     */
    public enum JoinType {
        INNER,
        /**
         * Левая строка без пары выдается с пустой правой частью.
         */
        LEFT
    }

    private final JoinType type;
    private final Source left;
    private final Source right;
    private final Predicate<IRow> condition;

    JoinedSources(JoinType type, Source left, Source right, Predicate<IRow> condition) {
        this.type = type;
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public JoinType getType() {
        return type;
    }

    public Source getLeft() {
        return left;
    }

    public Source getRight() {
        return right;
    }

    public Predicate<IRow> getCondition() {
        return condition;
    }
}
