package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IExpressionAssingable;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;
import com.google.common.collect.Sets;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Проверяет, что типизированное поле возможно преобразовать из одних типов в другие.
 * 
 * Например, старое поле IsPositiveOnly , а новое поле TripCount, ограничение положительности
 * можно задать только для десятичного числа. При этом у меня не ошибка сравнения, а именно ошибка приведения.
 *
 */
public class TypedFieldConverter implements IAttributeConverter {

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
		return TypedFieldPredicates.isTypedField();
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
		// The new field's domain is always checked. The source domain is checked only when a
		// correlated source exists, and then it must also be a typed field.
		return CommonPredicates.and(
				checkDomain(),
				CommonPredicates.if_(Correlations.presentInSource(),
						CommonPredicates.then(Correlations.fromSource(CommonPredicates
								.and(TypedFieldPredicates.isTypedField(), checkDomain())))));
	}

	/**
	 * Проверяет, что в поле имеются только типы, которые могут сохраняться в типизированном поле.
	 */
	private IPredicate<IExpressionAssingable, IComparisonContext> checkDomain() {

		// Every type check must pass. Binary data is accepted only when the field is a uuid value
		// or a value storage.
		return CommonPredicates
				.and(TypedFieldPredicates.checkBool(), TypedFieldPredicates.checkNumeric(),
						TypedFieldPredicates.checkString(), TypedFieldPredicates.checkDateTime(),
						TypedFieldPredicates.checkRefType(), TypedFieldPredicates.checkUuidValue(),
						TypedFieldPredicates.checkValueStorage(), TypedFieldPredicates.checkUndefined(),
						// тут проверяем, что тип бинарных данных, а не колонки равен бинарным данным.
						// о колонках ничего не знаем, зато знаем, является ли константа uuid value, например.
						CommonPredicates.not(TypedFieldPredicates.isBinary()),
						CommonPredicates.if_(
								CommonPredicates.types().hasType(DataTypeKind.BINARY),
								CommonPredicates
										.then(CommonPredicates.or(TypedFieldPredicates.isUuidValue(),
												TypedFieldPredicates.isValueStorage()))));
	}

	@Override
	public ConverterPriority getPriority() {
		return ConverterPriority.ABSOLUTE;
	}

	/**
	 * Находит соответствующую колонку или константу в старом и приводит его к новому.
	 */
	@Override
	public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
			INewAttributeParameterHolder attr) {

		IRowSourceItem fromSourceOrNull = Correlations.fromSourceOrNull(context, attr);

		// With no source, or no type kind shared with the new field, nothing can be cast. The
		// result is then the new domain's default, widened to the new types.
		if (fromSourceOrNull == null || Sets
				.intersection(fromSourceOrNull.getTypes().getTypeKindSet(), attr.getTypes().getTypeKindSet())
				.isEmpty()) {
			// тут тип приведения будет такой, что нельзя скастить.
			return Expressions.extendToTypes(
					TypedFieldUtils.defaultValue(Parameters.DB_FIELD_DOMAIN.value(context, attr)), attr.getTypes());
		}

		// Only the shared kinds survive. For example, old {STRING, NUMERIC} and new {NUMERIC,
		// DATE} keep only NUMERIC.
		Expression reducedAttr = Expressions.reduceToTypes(fromSourceOrNull.getExpression(),
				Sets.intersection(fromSourceOrNull.getTypes().getTypeKindSet(), attr.getTypes().getTypeKindSet()));

		// Shared kinds keep the reduced value's own type, with its length or precision. Kinds
		// missing from the value take the new type, so extending adds kinds without altering
		// existing ones.
		DataTypeList resultType = DataTypeList.typeList(
				attr.getTypes().stream()
						.map(type -> reducedAttr.getTypes().hasType(type.getKind())
								? reducedAttr.getTypes().getType(type.getKind()) : type)
						.collect(Collectors.toList()));

		// After widening, the cast brings every kind to the new field's exact types.
		return Expressions.cast(Expressions.extendToTypes(reducedAttr, resultType), attr.getTypes());
	}

}
