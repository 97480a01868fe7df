/*
 * Relates a change-record entity to its metadata object. The convert condition requires three
 * things together: the holder is a change record, the compatibility832Enabled correlation does not
 * hold, and that change record's metadata object has the CHART_OF_CHARACTERISTIC_TYPES parameter.
 * getRelatedEntities resolves the same metadata object through ChangeRecUtils and returns it as a
 * one-element set.
 */
package com._1c.dmf.v8.converters.relations;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.changerec.ChangeRecUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ChartOfAccountsChangeRecRelationConverter implements IRelationsConverter {
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getConvertCondition() {
		// The third check applies the has-test to the resolved metadata object rather than to the
		// change record itself.
		return CommonPredicates.and(
				ChangeRecUtils.isChangeRec(),
				CommonPredicates.not(Correlations.compatibility832Enabled()),
				ChangeRecUtils.mdObject(CommonPredicates.has(Parameters.CHART_OF_CHARACTERISTIC_TYPES))
		);
	}

	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getValidator() {
		return CommonPredicates.alwaysTrue();
	}

	public Set<Entity> getRelatedEntities(IComparisonContext ctx, IEntityParameterHolder source) {
		return ImmutableSet.of(ChangeRecUtils.mdObject(ctx, source).getEntity());
	}
}
