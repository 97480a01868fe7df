/*
 * Holds shared checks for row sets and rows, each throwing SourceException with a localized
 * message. One check fails when there is no current row. The other fails when a column object is
 * not an instance of the expected class; subclasses pass.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;

import javax.annotation.Nullable;

class SourceFrameworkPreconditions
{
    static void checkCurrentRow(@Nullable IRow currentRow)
    {
        if (currentRow == null)
        {
            throw new SourceException(IMessagesList.Messages.row_set_does_not_have_current_row());
        }
    }

    static void checkColumnType(Object column, Class<?> clazz)
    {
        if (!clazz.isInstance(column))
        {
            throw new SourceException(IMessagesList.Messages.column_has_invalid_type(column, clazz));
        }
    }
}
