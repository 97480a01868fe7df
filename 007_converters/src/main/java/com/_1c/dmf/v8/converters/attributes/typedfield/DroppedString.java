package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

import java.util.EnumSet;
import java.util.Set;

/**
 * Обрабатывает ситуацию, когда удалили строку.
 * 
 * Преобразовываем удаленные строки в дефолтные значения той колонки, в которую перенесли
 * значение из удаленной строки. Если значение может быть интерпретировано как что-то более
 * специфичное, чем строка, то преобразуем не только в строку. Например, если в удаленной строке
 * было значение "01.01.2017", а теперь колонка стала датой, то преобразуем значение в дату
 *
 */
public class DroppedString extends ChangedTypes {

	public DroppedString() {
		// Applies only when the old field held a string and the new field holds no string type at
		// all.
		super(TypedFieldPredicates.isString(), CommonPredicates.not(TypedFieldPredicates.isString()));
	}

	@Override
	protected Expression getConvertExpressionForChangedTypeKind(Expression reducedOldValue, DbFieldDomain newDomain,
			IAttributeComparisonContext context, IAttributeParameterHolder attr) {

		// The new column's default is the final fallback, so text that fails every parse still
		// converts. For example, "abc" into a date column gives the zero date.
		Expression result = TypedFieldUtils.defaultValue(newDomain);

		if (newDomain.isBool()) {
			result = coalesceWithExtendedTypes(Expressions.tryParseBool(reducedOldValue), result);
		}

		if (newDomain.isNumeric()) {
			// The parsed number is fitted to the column's length, precision and positive-only rule
			// before it competes with the fallback.
			result = coalesceWithExtendedTypes(
					Expressions.adjustNumeric(newDomain.getNumericLength(), newDomain.getNumericPrecision(),
							newDomain.isPositiveOnly(),
							Expressions.tryParseNumeric(reducedOldValue, newDomain.getNumericPrecision())),
					result);
		}

		// Each step wraps the previous result, so the parse order is date, then number, then bool,
		// then default. For example, "01.01.2017" into a date column becomes that date.
		if (newDomain.isDateTime()) {
			result = coalesceWithExtendedTypes(
					adjustDateTime(newDomain.getDateTimeFractions(), Expressions.tryParseDateTime(reducedOldValue)),
					result);
		}

		return result;
	}

	private Expression coalesceWithExtendedTypes(Expression expression, Expression result) {

		// Both operands are widened to the union of their types so that coalesce gets one common
		// type list.
		DataTypeList resultTypes = DataTypeList.union(result.getTypes(), expression.getTypes());

		return Expressions.coalesce(Expressions.extendToTypes(expression, resultTypes), Expressions.extendToTypes(result, resultTypes));

	}

	private Expression adjustDateTime(Set<DateFraction> requiredFractions, Expression convertedType) {

		// The set must match exactly. Only DATE keeps the date part, only TIME keeps the time
		// part, and any other set, including both, passes the value through unchanged.
		if (requiredFractions.equals(EnumSet.of(DateFraction.DATE))) {
			return Expressions.date(convertedType);
		} else if (requiredFractions.equals(EnumSet.of(DateFraction.TIME))) {
			return Expressions.time(convertedType);
		} else {
			return convertedType;
		}

	}

}
