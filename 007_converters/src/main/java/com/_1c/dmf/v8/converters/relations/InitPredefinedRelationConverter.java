/*
 * Relates an entity that passes InitPredefinedDataUtils.isInitPD to the metadata object that the
 * same utility resolves for it. The result is a one-element set. The condition and the lookup both
 * come from one utility class, and getValidator accepts every holder.
 */
package com._1c.dmf.v8.converters.relations;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.v8.converters.entities.initpredefineddata.InitPredefinedDataUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class InitPredefinedRelationConverter implements IRelationsConverter {
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getConvertCondition() {
		return InitPredefinedDataUtils.isInitPD();
	}

	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getValidator() {
		return CommonPredicates.alwaysTrue();
	}

	public Set<Entity> getRelatedEntities(IComparisonContext ctx, IEntityParameterHolder source) {
		// The lookup runs only for holders that passed isInitPD. ImmutableSet.of rejects a null
		// element.
		return ImmutableSet.of(InitPredefinedDataUtils.mdObject(ctx, source).getEntity());
	}
}
