/*
 * Fills a newly added PARENT attribute with an empty reference for every migrated row, so existing
 * rows end up at the root of the hierarchy.
 */
package com._1c.dmf.v8.converters.attributes.hierarchy;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.RefType;
import com._1c.dmf.model.expressions.Expression;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.nullRef;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;

/**
 * Если добавляется колонка "родитель",
 * то все переносимые записи становятся корневыми (родитель - пустая ссылка).
 */
public class NewParent implements IAttributeConverter {

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getConvertCondition() {
		// Applies to any PARENT attribute not present in the source, regardless of the hierarchy
		// flags checked by the IS_NOT_FOLDER converters.
		return and(has(PARENT), not(presentInSource()));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getValidator() {
		// The attribute must have exactly one type, a REF with RefType.ONE, because the convert
		// expression reads that single type's reference table name.
		return and(
				types().isSingleType(),
				types().hasType(DataTypeKind.REF),
				eq(types().getType(DataTypeKind.REF).refType(), value(RefType.ONE))
		);
	}

	@Override
	public ConverterPriority getPriority() {
		return ConverterPriority.ABSOLUTE;
	}

	@Override
	public Expression getConvertExpression(IAttributeComparisonContext context,
			@Nullable Expression argument,
			INewAttributeParameterHolder attr) {
		// getSingleType relies on the validator's single-type check; the null reference is typed
		// by the referenced table name, so every row gets the same empty parent.
		return nullRef(attr.getTypes().getSingleType().getRefTableName());
	}
}
