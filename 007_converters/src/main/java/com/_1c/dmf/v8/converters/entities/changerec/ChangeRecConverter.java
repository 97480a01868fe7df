/*
 * Decides whether an existing change-registration table is carried into the new model. The convert
 * condition accepts a table that has an old counterpart with the same CHANGE_REC value and sends
 * it through the recording-mode check on its metadata object. The validator requires the exchange
 * list and the endpoint and message-number attributes on both the new and the old table. The
 * single row source is the whole old table.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromEntity;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATA_EXCHANGES;
import static com._1c.dmf.v8.converters.parameters.Parameters.ENDPOINT;
import static com._1c.dmf.v8.converters.parameters.Parameters.MESSAGE_NUMBER;
import static com._1c.dmf.v8.converters.parameters.Parameters.RECORDING_MODE;

public class ChangeRecConverter implements IEntityConverter
{
	/**
	 * The recording-mode test runs on the metadata object, not on the table, and is wrapped in
	 * if_(has(RECORDING_MODE)). Where that parameter is present, the table is rejected when the
	 * old mode was INDEPENDENT and the new one is SUBORDINATE. Because isNewChangeRec is negated,
	 * a table with no old counterpart never passes.
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		// Существующая таблица регистраций переносится, если режим регистрации объекта
		// не сменился с независимого на подчиненный.
		return CommonPredicates.and(
			ChangeRecUtils.isChangeRec(),
			CommonPredicates.not(ChangeRecUtils.isNewChangeRec()),
			ChangeRecUtils.newMdObject(
				CommonPredicates.if_(CommonPredicates.has(RECORDING_MODE),
					CommonPredicates.then(CommonPredicates.not(CommonPredicates.and(
						CommonPredicates.eq(Correlations.oldMdObject(RECORDING_MODE),
							CommonPredicates.value(RecordingMode.INDEPENDENT)),
						CommonPredicates.eq(RECORDING_MODE,
							CommonPredicates.value(RecordingMode.SUBORDINATE))
					)))
				)
			)
		);
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// The first check runs on the new table and the second on its old counterpart;
		// oldChangeRec yields false when there is no old table.
		return CommonPredicates.and(checkParametersAndAttributes(),
			ChangeRecUtils.oldChangeRec(checkParametersAndAttributes()));
	}

	private IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> checkParametersAndAttributes()
	{
		// Some item of the entity must carry ENDPOINT and some item MESSAGE_NUMBER, which matches
		// the find calls that ChangeRec makes for these attributes.
		return CommonPredicates.and(
			CommonPredicates.has(DATA_EXCHANGES),
			CommonPredicates.hasItem(CommonPredicates.has(ENDPOINT)),
			CommonPredicates.hasItem(CommonPredicates.has(MESSAGE_NUMBER))
		);
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context, INewEntityParameterHolder entity)
	{
		// The old table is looked up again by its CHANGE_REC value. The convert condition already
		// required it to exist, so fromEntity is not given null on the converted path.
		return ImmutableList.of(fromEntity(ChangeRecUtils.oldChangeRec(context, entity)));
	}
}
