/*
 * Converter that takes a new-side entity holder in a row-source comparison context and builds a
 * BooleanExpression filter through createFilter.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IConverter;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.model.expressions.BooleanExpression;

public interface IFilterConverter extends IConverter<INewEntityParameterHolder, IRowSourceComparisonContext> {
	BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder expressionScope);
}
