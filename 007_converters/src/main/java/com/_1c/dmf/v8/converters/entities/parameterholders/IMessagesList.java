/*
 * Declares localized message templates for row sources that have no column, or more than one
 * column, matching a marker or a parameter value. LocalizableFactory supplies the implementation,
 * and each method fills the {n} placeholders of its default string with its arguments in order.
 */
package com._1c.dmf.v8.converters.entities.parameterholders;

import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

	/**
	 * One shared instance from the factory; callers write
	 * Messages.row_source_has_no_column_with_marker(...).
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * For example, a count of 3 fills {1}, giving "has more (3) than one column".
	 */
	@DefaultString("Row source \"{0}\" has more ({1}) than one column with marker {2}")
	String row_source_has_more_than_one_column_with_marker(RowSource rowSource, int count,
			NamedParameterPointer<?> marker);

	@DefaultString("Row source \"{0}\" has more ({1}) than one column with parameter {2} (value: {3})")
	String row_source_has_more_than_one_column_with_parameter(RowSource rowSource, int count,
			NamedParameterPointer<?> parameter,
			Object value);

	@DefaultString("Row source \"{0}\" has no column with marker {1}")
	String row_source_has_no_column_with_marker(RowSource rowSource, NamedParameterPointer<?> marker);

	@DefaultString("Row source \"{0}\" from has no column with parameter {1} (value: {2})")
	String row_source_has_no_column_with_parameter(RowSource rowSource, NamedParameterPointer<?> parameter,
			Object value);

}
