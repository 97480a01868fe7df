/*
 * Rewrites an information register's period attribute when the register's periodicity in the new
 * metadata differs from the one in the row source. The period value is cut down to the start of
 * the year, quarter, month or day that matches the new periodicity. The convert condition picks
 * the attribute and the validator accepts every case. getConvertExpression then wraps the incoming
 * argument in the matching truncation expression.
 */
package com._1c.dmf.v8.converters.attributes.inforegperiod;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.v8.converters.parameters.Parameters.INFO_REG_PERIODICITY;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;

import javax.annotation.Nullable;

/**
 *
 * Конвертер {@link Parameters#INFO_REG_PERIODICITY}.
 *
 */
public class InfoRegPeriodicityChanged implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Matches only an attribute that has PERIOD, whose owner has INFO_REG, and whose owner's
		// INFO_REG_PERIODICITY differs from the value reached through the row source; equal
		// periodicities leave the value alone.
		return and(
					owner(has(Parameters.INFO_REG)),
					has(Parameters.PERIOD),
					not(eq(
							owner(INFO_REG_PERIODICITY),
							Correlations.rowSource(INFO_REG_PERIODICITY))));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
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
		// The periodicity is read from the owner, so the new setting decides the truncation, not
		// the source one.
		InfoRegPeriodicity periodicity = owner(INFO_REG_PERIODICITY).value(context, parameterHolder);
		switch (periodicity)
		{
			case YEAR:
				return Expressions.beginOfYear(argument);
			case QUARTER:
				return Expressions.beginOfQuarter(argument);
			case MONTH:
				return Expressions.beginOfMonth(argument);
			case DAY:
				return Expressions.beginOfDay(argument);
			// Any other periodicity constant returns the argument unchanged, and that argument may
			// be null because it is @Nullable.
			default: return argument;
		}
	}
}
