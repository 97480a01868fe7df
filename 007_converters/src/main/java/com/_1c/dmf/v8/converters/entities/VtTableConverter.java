/*
 * Entity converter for vt tables whose metadata object already existed. It matches new entities
 * carrying VT_TABLE and MD_OBJECT_ID to an old counterpart that is also a vt table with the same
 * parent metadata object. It validates the parent and line-number structure on both sides. It
 * reads rows from the old entity as one row source.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromEntity;

/**
 * Maintains correspondence between old and new sets of vt table entities
 */
public class VtTableConverter implements IEntityConverter {

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		// Besides requiring the old entity to be a vt table, this compares the parents'
		// MD_OBJECT_ID values, so a table whose parent object differs from the old one's is not
		// converted here.
		return and(has(Parameters.VT_TABLE),
				has(Parameters.MD_OBJECT_ID),
				not(isNewMdObject()),
				and(Correlations.oldMdObject(has(Parameters.VT_TABLE)),
						eq(parent(Parameters.MD_OBJECT_ID),
								Correlations.oldMdObject(parent(Parameters.MD_OBJECT_ID)))));
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		// Both sides need a parent and a VT_TABLE_LINE_NO item, but only the new parent must have
		// MD_OBJECT_ID; the convert condition already compares the parents' ids.
		return and(hasParent(),
				parent(has(Parameters.MD_OBJECT_ID)),
				hasItem(has(Parameters.VT_TABLE_LINE_NO)),
				Correlations.oldMdObject(and(hasParent(),
						hasItem(has(Parameters.VT_TABLE_LINE_NO)))));
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context, INewEntityParameterHolder entity) {
		return ImmutableList.of(fromEntity(oldMdObject(context, entity)));
	}
}
