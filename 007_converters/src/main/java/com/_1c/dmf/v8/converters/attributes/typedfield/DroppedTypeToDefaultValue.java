package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Обрабатывает ситуацию, когда удалили тип и он не был преобразован каким-либо другим конвертором.
 * 
 * Дефолтное значение тут присваивается из-за того, что выражения совместимости по данным из удаленного
 * поля не представляют никакой ценности, поэтому просто делаем дефолтное значение.
 *
 */
public class DroppedTypeToDefaultValue extends ChangedTypes {

	public DroppedTypeToDefaultValue(TypedFieldPredicates.IPredicateWithTypeKind droppedType,
			IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> noConversionPredicate) {
		// Matches an old field of the dropped type, a new field without it, and the given
		// predicate, which is meant to exclude cases another converter handles.
		super(droppedType, CommonPredicates.and(CommonPredicates.not(droppedType), noConversionPredicate));
	}

	@Override
	protected Expression getConvertExpressionForChangedTypeKind(Expression reducedOldValue, DbFieldDomain newDomain,
			IAttributeComparisonContext context, IAttributeParameterHolder attr) {
		// The old value is ignored, and the result is always the new domain's default.
		return TypedFieldUtils.defaultValue(newDomain);
	}

}
