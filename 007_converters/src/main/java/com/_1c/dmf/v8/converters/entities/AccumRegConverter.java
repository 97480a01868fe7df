/*
 * Copies accumulation registers that existed in the old configuration straight from their old
 * entity. getConvertCondition selects only registers that are not new. getValidator checks the new
 * entity and its old counterpart for MD_OBJECT_ID and for items carrying the period, recorder,
 * line-number and active parameters. createRowSources then returns the old entity as the sole
 * source.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromEntity;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCUM_REG;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACTIVE;
import static com._1c.dmf.v8.converters.parameters.Parameters.LINE_NO;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PERIOD;
import static com._1c.dmf.v8.converters.parameters.Parameters.RECORDER;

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

/**
 * Переносит данные из старого регистра накопления для регистров накопления, существовавших в старой конфигурации.
 * Проверяет, что в старом и новом регистре есть параметр {@link Parameters#MD_OBJECT_ID} и реквизиты
 * с параметрами {@link Parameters#PERIOD}, {@link Parameters#RECORDER}, {@link Parameters#LINE_NO},
 * {@link Parameters#ACTIVE}.
 */
public class AccumRegConverter implements IEntityConverter
{

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		// Only accumulation registers with an old counterpart are converted; new registers get no
		// data from here.
		return and(
				has(ACCUM_REG),
				not(isNewMdObject()));
	}


	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// The same checks run twice, on the new entity and on the old one reached through
		// oldMdObject. The old entity must also carry ACCUM_REG, or validation fails.
		return and(
				checkParametersAndAttributes(),
				oldMdObject(and(
						has(ACCUM_REG),
						checkParametersAndAttributes()))
				);
	}
	
	/**
	 * Requires MD_OBJECT_ID on the entity itself. The other four parameters are required through
	 * hasItem, on the entity's items rather than on the entity.
	 */
	private IPredicate<? super IEntityParameterHolder, ? super IComparisonContext>
			checkParametersAndAttributes()
	{
		return and(
				has(MD_OBJECT_ID),
				hasItem(has(PERIOD)),
				hasItem(has(RECORDER)),
				hasItem(has(LINE_NO)),
				hasItem(has(ACTIVE)));
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(
			IEntityComparisonContext context,
			INewEntityParameterHolder entity)
	{
		// The old register is copied whole, as a single row source with no query or filter.
		return ImmutableList.of(fromEntity(oldMdObject(context, entity)));
	}

}
