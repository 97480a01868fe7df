/*
 * Sets IS_NOT_FOLDER to true for every migrated row when the source was not hierarchical but the
 * new owner is, so each existing row becomes an item.
 */
package com._1c.dmf.v8.converters.attributes.hierarchy;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;

/**
 * Если объект становится иерархическим,
 * то все переносимые записи являются элементами, а не папками.
 */
public class NewIsNotFolderNewHierarchy implements IAttributeConverter {

	/**
	 * Fires only for an IS_NOT_FOLDER attribute missing from the source with a non-hierarchical
	 * row source; the opposite HIERARCHICAL case is handled by NewIsNotFolderChangedHierarchyType.
	 */
	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getConvertCondition() {
		return and(has(IS_NOT_FOLDER),
				not(presentInSource()),
				eq(rowSource(HIERARCHICAL), value(false))
		);
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getValidator() {
		// The new owner must be hierarchical and the attribute a single boolean, which matches the
		// constant produced below.
		return and(
				types().isSingleType(),
				types().hasType(DataTypeKind.BOOLEAN),
				eq(owner(HIERARCHICAL), value(true))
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
		// The value does not depend on the row, so a constant true is returned and context,
		// argument and attr are not read.
		return boolValue(true);
	}
}
