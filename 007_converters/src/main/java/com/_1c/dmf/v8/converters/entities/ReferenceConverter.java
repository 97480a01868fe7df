/*
 * Entity converter for reference tables whose metadata object already existed. It applies to new
 * entities carrying REFERENCE whose metadata object is not new. It validates that both the new
 * entity and its old counterpart carry the full set of reference parameters and items. It reads
 * the entity's rows from the old metadata object's entity as a single row source.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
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
 * Maintains correspondence between old and new sets of references entities
 */
public class ReferenceConverter implements IEntityConverter {

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		// Entities of a new metadata object have no old counterpart to read rows from, so they are
		// excluded.
		return and(has(Parameters.REFERENCE), not(isNewMdObject()));
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		// The old entity is checked only when the metadata object is not new, because only then
		// can oldMdObject resolve it; that old entity must also carry REFERENCE.
		return and(checkParametersAndAttributes(),
				if_(not(Correlations.isNewMdObject()),
						then(oldMdObject(
								and(has(Parameters.REFERENCE), checkParametersAndAttributes())))));
	}

	private IPredicate<IEntityParameterHolder, IComparisonContext> checkParametersAndAttributes() {
		// These requirements apply to both the old and the new side. A CODE item is needed only
		// when CODE_LENGTH is greater than 0, so a length of 0 requires no code column.
		// HIERARCHY_KIND and a PARENT item are needed only when HIERARCHICAL is true.
		return and(has(Parameters.MD_OBJECT_ID),
				has(Parameters.DESCRIPTION_LENGTH),

				has(Parameters.CODE_TYPE),
				has(Parameters.CODE_LENGTH),
				if_(gt(Parameters.CODE_LENGTH, value(0)), then(hasItem(has(Parameters.CODE)))),
				has(Parameters.DESCRIPTION_LENGTH),

				has(Parameters.OWNER_COLLECTION),

				has(Parameters.HIERARCHICAL),
				if_(eq(Parameters.HIERARCHICAL, value(true)),
						then(and(has(Parameters.HIERARCHY_KIND),
								hasItem(has(Parameters.PARENT))))),
				hasItem(has(Parameters.ID)),
				hasItem(has(Parameters.ROWVERSION)),
				hasItem(has(Parameters.MARKED)));
	}


	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context, INewEntityParameterHolder entity) {
		// Exactly one row source: the old metadata object's entity, wrapped by fromEntity.
		return ImmutableList.of(fromEntity(oldMdObject(context, entity)));
	}
}
