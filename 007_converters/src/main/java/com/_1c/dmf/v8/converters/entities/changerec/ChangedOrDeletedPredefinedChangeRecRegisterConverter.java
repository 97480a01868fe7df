/*
 * Adds registrations of changed or deleted predefined items to a change-registration table. The
 * common conditions of canBeRegisterPredefinedChanges must hold, and the metadata object's
 * changedPredefinedForChangeRecRegister set must not be empty. Queries read the old metadata
 * object. When an old table exists, it is passed along so that pairs already registered there are
 * left out.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.Correlations;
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
 * Класс-конвертер для создания регистраций измененных и удаленных предопределенных.
 * <p>Регистрации не создаются для новых объектов, а также для узлов, на которых изменение
 * уже зарегистрировано в старой таблице регистраций.
 */
public class ChangedOrDeletedPredefinedChangeRecRegisterConverter implements
	IEntityConverter
{
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		return and(
			ChangeRecUtils.canBeRegisterPredefinedChanges(),
			ChangeRecUtils.newMdObject(
				not(isEmpty(PredefinedDataUtils.changedPredefinedForChangeRecRegister()))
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
		// Same set the convert condition tested, so it is non-empty whenever this method runs
		// after that condition.
		Set<UUID> ids = PredefinedDataUtils.changedPredefinedForChangeRecRegister().value(context, mdObject);
		// The query source is the old metadata object, so rows are selected from the data as it
		// was before conversion.
		IOldEntityParameterHolder oldMdObject = Correlations.oldMdObject(context, mdObject);
		// May be null; in that case no exclusion join against an old table is built.
		IOldEntityParameterHolder oldChangeRec = ChangeRecUtils.oldChangeRec(context, entity);
		return ChangeRecUtils.createNewChangesSource(changeRec, dataExchange -> {
			// The wrappers are created inside the lambda, once for each data exchange.
			return ChangeRecUtils.newChangesForDataExchange(dataExchange,
				mdObjectWithPredefined(context, oldMdObject), changeRec,
				oldChangeRec != null ? changeRec(context, oldChangeRec) : null, ids);
		});
	}
}
