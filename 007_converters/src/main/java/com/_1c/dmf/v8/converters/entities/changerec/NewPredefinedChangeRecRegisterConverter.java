/*
 * Registers newly added predefined items for every exchange node except the current one. It
 * applies when canBeRegisterPredefinedChanges holds and the metadata object's newPredefinedIds set
 * is not empty. Unlike the changed-or-deleted converter, it queries the new metadata object and
 * passes no old table, so no already-registered pairs are excluded.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.predefineddata.PredefinedDataUtils;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.MdObjectWithPredefined.mdObjectWithPredefined;
import static com._1c.dmf.v8.converters.entities.changerec.ChangeRec.changeRec;

/***
 * Класс-конвертер для создания регистраций новых предопределенных.
 */
public class NewPredefinedChangeRecRegisterConverter implements
	IEntityConverter
{
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		return and(
			ChangeRecUtils.canBeRegisterPredefinedChanges(),
			ChangeRecUtils.newMdObject(
				not(isEmpty(PredefinedDataUtils.newPredefinedIds()))
			)
		);
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// No checks beyond the convert condition are made.
		return CommonPredicates.alwaysTrue();
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
		INewEntityParameterHolder entity)
	{
		ChangeRec changeRec = changeRec(context, entity);
		INewEntityParameterHolder mdObject = ChangeRecUtils.mdObject(context, entity);
		// Same set the convert condition tested, so it is non-empty here.
		Set<UUID> ids = PredefinedDataUtils.newPredefinedIds().value(context, mdObject);
		// Null for the old table means newChangesForDataExchange adds no left join or isNull
		// filter.
		return ChangeRecUtils.createNewChangesSource(changeRec, dataExchange -> ChangeRecUtils.newChangesForDataExchange(
			dataExchange, mdObjectWithPredefined(context, mdObject), changeRec,
			null, ids));
	}
}
