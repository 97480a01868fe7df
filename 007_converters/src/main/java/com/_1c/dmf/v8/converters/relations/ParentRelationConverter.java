/*
 * Relates every entity that has a parent to that parent, returned as a one-element set.
 * getValidator accepts every holder. Its condition is the exact opposite of
 * ExtensionRelationConverter's, which covers entities without a parent.
 */
package com._1c.dmf.v8.converters.relations;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Entity;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ParentRelationConverter implements IRelationsConverter {
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getConvertCondition() {
		return CommonPredicates.hasParent();
	}

	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getValidator() {
		return CommonPredicates.alwaysTrue();
	}

	public Set<Entity> getRelatedEntities(IComparisonContext ctx, IEntityParameterHolder source) {
		// getParent is reached only for holders that match hasParent. Guava's ImmutableSet.of
		// throws on a null element.
		return ImmutableSet.of(source.getEntity().getParent());
	}
}
