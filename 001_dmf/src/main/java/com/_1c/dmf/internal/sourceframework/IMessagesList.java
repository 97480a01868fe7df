/*
 * Declares the localized texts used in SourceException messages. The shared Messages instance is
 * produced from this interface by LocalizableFactory, and the numbered placeholders in the default
 * texts follow the order of each method's parameters.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.util.UUID;

@Localizable
interface IMessagesList
{

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("This row does not contain column with name \"{0}\"")
    String row_does_not_contain_column(String columnName);

    @DefaultString("Row set does not have current row")
    String row_set_does_not_have_current_row();

    /**
     * For example, a call with a column object and String.class puts the column in {0} and the
     * class in {1}.
     */
    @DefaultString("column \"{0}\" must be instance of {1}")
    String column_has_invalid_type(Object column, Class<?> type);

    @DefaultString("Row of row set with subsource cannot be detached")
    String row_cannot_be_detached();

    @DefaultString("Unknown parameter with id {0}")
    String unknown_parameter(UUID parameterId);

    @DefaultString("Value class {0} for column \"{1}\" is not supported by SqlRowSet")
    String value_class_is_not_supported(Class<?> valueClass, SqlIdentifier column);

    @DefaultString("Owner SqlRowSet is not positioned on this row")
    String sql_row_set_is_not_positioned_on_this_row();
}
