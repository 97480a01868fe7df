/*
 * Clears the message number of change-record rows that belong to predefined items the new metadata
 * object marks as changed. The convert condition needs several things at once. The attribute must
 * have MESSAGE_NUMBER and be present in the source. The new metadata object must have an item with
 * PREDEFINED_ID and UPDATE_PREDEFINED_DATA equal to true. Its set of changed predefined items must
 * not be empty. getConvertExpression builds a conditional expression: rows whose source predefined
 * id is in that set get a typed null, and all other rows keep their argument.
 */
package com._1c.dmf.v8.converters.attributes.messagenumber;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.newEntity;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.in;
import static com._1c.dmf.model.expressions.Expressions.nullValue;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.entities.predefineddata.PredefinedDataUtils.changedPredefinedForChangeRecRegister;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.MESSAGE_NUMBER;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.UPDATE_PREDEFINED_DATA;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.changerec.ChangeRecUtils;

import javax.annotation.Nullable;

/**
 *
 * Если в регистре изменений обновляются предопределенные данные, номер сообщения
 * для записей измененных предопределенных элементов сбрасывается в пустое значение.
 *
 */
public class PredefinedChangesMessageNumberConverter implements IAttributeConverter
{
	@Override
	public com._1c.dmf.comparator.predicates.IPredicate<
			? super INewAttributeParameterHolder,
			? super IAttributeComparisonContext>
		getConvertCondition()
	{
		// The three checks on the metadata object are combined with and, so the converter is
		// skipped when there are no changed predefined items, even if UPDATE_PREDEFINED_DATA is
		// true.
		return and(has(MESSAGE_NUMBER), Correlations.presentInSource(), newEntity(ChangeRecUtils.newMdObject(and(
				hasItem(has(PREDEFINED_ID)),
				eq(UPDATE_PREDEFINED_DATA, value(true)),
				not(isEmpty(changedPredefinedForChangeRecRegister()))))));
	}

	@Override
	public com._1c.dmf.comparator.predicates.IPredicate<
			? super INewAttributeParameterHolder,
			? super IAttributeComparisonContext>
		getValidator()
	{
		return alwaysTrue();
	}

	@Override
	public ConverterPriority getPriority()
	{
		return ConverterPriority.SECONDARY;
	}

	@Override
	public Expression getConvertExpression(
			IAttributeComparisonContext context,
			@Nullable Expression argument,
			INewAttributeParameterHolder parameterHolder)
	{
		// The old counterpart of the owner's metadata object is resolved here because
		// predefinedIdExpressionFromSource reads the predefined id from the source row in terms of
		// the old object.
		INewEntityParameterHolder mdObject = ChangeRecUtils.mdObject(context, parameterHolder.getOwner());
		IOldEntityParameterHolder oldMdObject =
				com._1c.dmf.v8.converters.entities.Correlations.oldMdObject(context, mdObject);
		// The row source is assumed to hold ID; find's result is dereferenced directly, and the
		// suppression silences the null-analysis warning about that.
		@SuppressWarnings("null")
		Expression id = context.getRowSource().find(context, ID).getExpression();
		// The changed-item set is evaluated again for mdObject with the same predicate that the
		// convert condition required to be non-empty. The null uses the attribute's own types, so
		// the branches of the conditional keep one type.
		return if_(in(
				PredefinedUtils.predefinedIdExpressionFromSource(id, context, oldMdObject),
				PredefinedUtils.predefinedIdValues(changedPredefinedForChangeRecRegister().value(
						context,
						mdObject))),
				then(nullValue(parameterHolder.getTypes())),
				else_(argument));
	}

}
