/*
 * Recomputes an object's number prefix when its number periodicity differs between the new
 * metadata and the row source. The prefix is rebuilt from the object's DATE in the row source, not
 * from the old prefix. The validator requires the new prefix to be a single DATETIME type and the
 * owner to have a DATE item. When the attribute exists in the source, the source prefix must pass
 * the same type check. getConvertExpression truncates the date to the new period, or yields a zero
 * date for non-periodical numbering.
 */
package com._1c.dmf.v8.converters.attributes.numberprefix;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATE;
import static com._1c.dmf.v8.converters.parameters.Parameters.NUMBER_PERIODICITY;
import static com._1c.dmf.v8.converters.parameters.Parameters.NUMBER_PREFIX;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IExpressionAssingable;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;

import javax.annotation.Nullable;

/**
 *
 * При изменении периодичности номера префикс номера пересчитывается
 * по дате объекта с учетом новой периодичности.
 *
 */
public class NumberPeriodicityChanged implements IAttributeConverter
{
	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
		getConvertCondition()
	{
		// Triggers on any NUMBER_PREFIX attribute whose owner's NUMBER_PERIODICITY is not equal to
		// the source value; the prefix itself is not compared.
		return and(
				has(NUMBER_PREFIX),
				not(eq(
						owner(NUMBER_PERIODICITY),
						Correlations.rowSource(NUMBER_PERIODICITY))));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
		getValidator()
	{
		// When the attribute has no source counterpart, only the checks on the new side apply; the
		// if_ adds the source-side checks just for attributes present in the source.
		return and(
				checkType(),
				owner(hasItem(has(DATE))),
				if_(
						Correlations.presentInSource(),
						then(
								Correlations.fromSource(
										and(
												has(NUMBER_PREFIX),
												checkType())
										))));
	}

	/**
	 * Demands exactly one type and that it is DATETIME, so a composite type fails even when it
	 * contains DATETIME.
	 */
	private IPredicate<IExpressionAssingable, IComparisonContext> checkType()
	{
		return and(types().isSingleType(), types().hasType(DataTypeKind.DATETIME));
	}

	@Override
	public ConverterPriority getPriority()
	{
		return ConverterPriority.ABSOLUTE;
	}

	@Override
	public Expression getConvertExpression(
			IAttributeComparisonContext context,
			@Nullable Expression argument,
			INewAttributeParameterHolder parameterHolder)
	{
		// The argument (the old prefix) is ignored; the new prefix comes only from the row
		// source's DATE expression.
		@SuppressWarnings("null")
		Expression date = context.getRowSource().find(context, DATE).getExpression();
		NumberPeriodicity periodicity = owner(NUMBER_PERIODICITY).value(context, parameterHolder);
		switch (periodicity)
		{
			case DAY:
				return Expressions.beginOfDay(date);
			case MONTH:
				return Expressions.beginOfMonth(date);
			case QUARTER:
				return Expressions.beginOfQuarter(date);
			case YEAR:
				return Expressions.beginOfYear(date);
			// Non-periodical numbering maps every object to the same zero-date prefix.
			case NON_PERIODICAL:
				return Expressions.zeroDate();
			// A periodicity constant not listed above throws instead of passing a value through.
			default:
				throw new UnexpectedEnumValueException(periodicity);
		}
	}
}
