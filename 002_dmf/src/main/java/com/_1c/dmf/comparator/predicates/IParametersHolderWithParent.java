/*
 * Gives a parameter holder an optional parent entity holder, which may be null.
 */
package com._1c.dmf.comparator.predicates;

import javax.annotation.Nullable;

public interface IParametersHolderWithParent extends IParametersHolder {

	@Nullable
	IEntityParameterHolder getParent();
}
