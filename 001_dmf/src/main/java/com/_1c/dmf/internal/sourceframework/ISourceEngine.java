package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;

import javax.annotation.Nullable;

/**
 * Implementations here pass externalRow unchanged to their inner engines and close the inner row
 * sets from their own close().
 */
public interface ISourceEngine
{
    /**
     * Создаёт row-set для заданной внешней строки (external row).
     * 
     * @param externalRow внешняя строка, может быть {@code null}
     * 
     * @return требуемый row-set.
     */
    IRowSet getRowSet(@Nullable IRow externalRow);
}
