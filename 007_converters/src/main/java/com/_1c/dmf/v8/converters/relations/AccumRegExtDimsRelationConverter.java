/*
 * Links a holder that carries the ACCNT_REG_EXTENSION_DIMENSION parameter to the entity whose
 * metadata object id equals that parameter's value. getConvertCondition limits the converter to
 * holders that have the parameter, and getValidator accepts every holder. getRelatedEntities reads
 * the id, searches the source's owner for the matching holder and returns its entity as a
 * one-element set.
 */
package com._1c.dmf.v8.converters.relations;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

public class AccumRegExtDimsRelationConverter implements IRelationsConverter {

	@Override
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getConvertCondition() {
		return CommonPredicates.has(Parameters.ACCNT_REG_EXTENSION_DIMENSION);
	}

	@Override
	public IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> getValidator() {
		return CommonPredicates.alwaysTrue();
	}

	@Override
	public Set<Entity> getRelatedEntities(IComparisonContext ctx, IEntityParameterHolder source) {
		// The value is read only for holders that passed the convert condition, so the parameter
		// is present here.
		UUID acRegExtDimMDId = Parameters.ACCNT_REG_EXTENSION_DIMENSION.value(ctx, source);
		// Searches the owner, not the source, matching MD_OBJECT_ID against the stored id.
		IEntityParameterHolder dimMDHolder = source.getOwner().find(ctx, Parameters.MD_OBJECT_ID, acRegExtDimMDId);
		return ImmutableSet.of(dimMDHolder.getEntity());
	}
}
