/*
 * Column-style holder tied to a row-source holder that also exposes an Expression.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.expressions.Expression;

public interface IRowSourceItem extends IColumnParametersHolder<IRowSourceParameterHolder> {

	Expression getExpression();

}
