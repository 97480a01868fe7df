/*
 * Copies a chart of accounts from its old entity when it existed in the old configuration. The
 * condition needs the CHART_OF_ACCOUNTS parameter and an old counterpart, and validation accepts
 * everything.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromEntity;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Если план счетов не новый то берет из него данные.
 */
public class ChartOfAccountsConverter implements IEntityConverter
{

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		// New charts are left out, since they have no old object to read from.
		return and(
				has(CHART_OF_ACCOUNTS),
				not(isNewMdObject()));
	}


	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// Validation accepts every entity that passed the condition.
		return (context, object) -> true;
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(
			IEntityComparisonContext context,
			INewEntityParameterHolder entity)
	{
		// The old chart entity becomes the single row source and is copied as it is.
		return ImmutableList.of(fromEntity(oldMdObject(context, entity)));
	}

}
