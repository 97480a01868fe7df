/*
 * Holds a RowSource with its items, which can be looked up by name or by pointer. Both the name
 * lookup and the parent reference expression may return null.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;

import javax.annotation.Nullable;

public interface IRowSourceParameterHolder
		extends IParameterHolderWithItems<IRowSourceItem>, IParametersHolderWithParent {

	@Nullable
	IRowSourceItem getItemByName(String name);

	@Nullable
	Expression getParentReferenceExpression();

	RowSource getRowSource();
}
