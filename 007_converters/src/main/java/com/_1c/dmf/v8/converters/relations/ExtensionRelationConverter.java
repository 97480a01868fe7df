/*
 * Relates each entity without a parent to every entity in its own model that has the holder's
 * name. The match is made by name rather than through a parent link. getValidator accepts every
 * holder.
 */
package com._1c.dmf.v8.converters.relations;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Entity;

import java.util.Set;

public class ExtensionRelationConverter implements IRelationsConverter {
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getConvertCondition() {
		// This is the exact negation of ParentRelationConverter's condition, so a holder meets
		// exactly one of the two.
		return CommonPredicates.not(CommonPredicates.hasParent());
	}

	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getValidator() {
		return CommonPredicates.alwaysTrue();
	}

	public Set<Entity> getRelatedEntities(IComparisonContext ctx, IEntityParameterHolder source) {
		// The size of the result depends on how many entities in the model share that name.
		return source.getEntity().getModel().getEntitiesByName(source.getName());
	}
}
