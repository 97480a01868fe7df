/*
 * Holds the parameters of a whole entities model, whose child items are entity holders.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.EntitiesModel;

public interface IEntitiesModelParameterHolder extends IParameterHolderWithItems<IEntityParameterHolder> {

	EntitiesModel getEntitiesModel();

}
