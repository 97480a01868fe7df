/*
 * Exposes the data types and nullability of an assignable expression holder.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.DataTypeList;

public interface IExpressionAssingable extends IParametersHolder {

	DataTypeList getTypes();

	boolean isNullable();

}
