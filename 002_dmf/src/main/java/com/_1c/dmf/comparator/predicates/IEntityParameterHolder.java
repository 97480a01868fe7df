/*
 * Holds the parameters of one named entity. Its children are attribute holders, its owner is the
 * model holder, and it may have a parent. getItemByName may return null when no attribute matches
 * the name.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.Entity;

import javax.annotation.Nullable;

public interface IEntityParameterHolder extends IParameterHolderWithItems<IAttributeParameterHolder>,
		IParametersHolderWithOwner<IEntitiesModelParameterHolder>, IParametersHolderWithParent, INamedParameterHolder {

	Entity getEntity();

	@Nullable
	IAttributeParameterHolder getItemByName(String name);

}
