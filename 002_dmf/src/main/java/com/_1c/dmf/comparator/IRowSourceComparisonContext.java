package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;

/**
 * Описывает текущее состояние сравнения.
 */
public interface IRowSourceComparisonContext extends IComparisonContext {
    /**
     * Возвращает текущий источник строк.
     */
    IRowSourceParameterHolder getRowSource();
}
