/*
 * Rebuilds a typed-field attribute of a hierarchical object when its usage for folders and items
 * changes or when the canBeNull result changes. canBeNull derives whether the field may be NULL
 * from the owner's hierarchy settings and the attribute usage. The convert expression uses that
 * result together with IS_NOT_FOLDER to null the value on rows of the unused kind. Otherwise it
 * replaces NULL with the field's default value.
 */
package com._1c.dmf.v8.converters.attributes.hierarchy;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IColumnParametersHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.parameters.hierarchy.ItemsAndFoldersUsage;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isNullable;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.coalesce;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.extendToTypes;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.isFalse;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.nullValue;
import static com._1c.dmf.model.expressions.Expressions.one;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.model.expressions.Expressions.zero;
import static com._1c.dmf.v8.converters.attributes.Correlations.changed;
import static com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils.defaultValue;
import static com._1c.dmf.v8.converters.parameters.Parameters.ATTR_USAGE;
import static com._1c.dmf.v8.converters.parameters.Parameters.DB_FIELD_DOMAIN;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.TYPED_FIELD;
import static com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind.FOLDERS_AND_ITEMS;
import static com._1c.dmf.v8.converters.parameters.hierarchy.ItemsAndFoldersUsage.FOR_BOTH;
import static com.google.common.base.Preconditions.checkNotNull;

public class UsageChanged implements IAttributeConverter {

	// Значение может быть NULL, если реквизит иерархического объекта с группами и элементами
	// используется не для групп и элементов одновременно.
	private static IParameterPointer<? super IColumnParametersHolder<?>,
			IRowSourceComparisonContext, Boolean> canBeNull() {
		// isPresent requires both owner parameters, so value can read them.
		return new IParameterPointer<IColumnParametersHolder<?>, IRowSourceComparisonContext, Boolean>() {
			@Override
			public boolean isPresent(IRowSourceComparisonContext contextHolder,
					IColumnParametersHolder<?> holder) {
				return owner(and(has(HIERARCHICAL), has(HIERARCHY_KIND)))
						.match(contextHolder, holder);
			}

			@Override
			public Boolean value(IRowSourceComparisonContext contextHolder,
					IColumnParametersHolder<?> holder) {
				// The && chain short-circuits, so ATTR_USAGE is read only after its presence is
				// confirmed; FOR_BOTH yields false because such a field is used by folders and
				// items alike.
				return owner(HIERARCHICAL).value(contextHolder, holder)
						&& FOLDERS_AND_ITEMS.equals(owner(HIERARCHY_KIND).value(contextHolder, holder))
						&& ATTR_USAGE.isPresent(contextHolder, holder)
						&& !FOR_BOTH.equals(ATTR_USAGE.value(contextHolder, holder));
			}
		};
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getConvertCondition() {
		// Either a changed ATTR_USAGE or a changed canBeNull result triggers conversion; the
		// second covers owners whose hierarchy flag or kind changes while the usage stays the
		// same.
		return and(
				owner(has(HIERARCHICAL)),
				has(TYPED_FIELD),
				or(
						and(
								has(ATTR_USAGE),
								changed(ATTR_USAGE)
						),
						changed(canBeNull())
				)
		);
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getValidator() {
		// When the field may be NULL, the new attribute must be nullable, since the convert
		// expression can emit NULL for rows of the unused kind.
		return if_(
				eq(canBeNull(), value(true)),
				then(
						isNullable()
				)
		);
	}

	@Override
	public ConverterPriority getPriority() {
		return ConverterPriority.SECONDARY;
	}

	@Override
	public Expression getConvertExpression(IAttributeComparisonContext context,
			@Nullable Expression argument,
			INewAttributeParameterHolder attr) {
		// The existing column value is required as the base of the result.
		checkNotNull(argument, "argument must not be null");

		BooleanExpression toNullCondition = null;
		// When canBeNull is false no row is nulled, and only the default substitution below
		// applies.
		if (canBeNull().value(context, attr)) {
			ItemsAndFoldersUsage attrUsage = ATTR_USAGE.value(context, attr);
			switch (attrUsage) {
				case FOR_ITEM:
					// A field used only for items becomes NULL on folder rows.
					toNullCondition = isFolder(context, attr);
					break;
				case FOR_FOLDER:
					// A field used only for folders becomes NULL on item rows.
					toNullCondition = not(isFolder(context, attr));
					break;
				case FOR_BOTH:
					toNullCondition = null;
					break;
				default:
					throw new UnexpectedEnumValueException(attrUsage);
			}
		}
		// DB_FIELD_DOMAIN supplies the default value that replaces NULL arguments.
		return createExpression(toNullCondition, argument,
				defaultValue(DB_FIELD_DOMAIN.value(context, attr)));
	}

	private Expression createExpression(@Nullable BooleanExpression toNullCondition,
			Expression argument, Expression defaultValue) {
		// The default is extended to the argument's types so that both branches of coalesce and of
		// the conditional share one type set. For example, with usage FOR_ITEM a folder row gets
		// NULL, an item row holding NULL gets the default, and an item row with a value keeps it.
		Expression extendedDefaultValue = extendToTypes(defaultValue, argument.getTypes());
		Expression value = argument.isNullable()
				? coalesce(argument, extendedDefaultValue)
				: argument;
		return toNullCondition == null ? value
				: if_(
						toNullCondition,
						then(nullValue(argument.getTypes())),
						else_(value)
				);
	}

	private BooleanExpression isFolder(IAttributeComparisonContext context,
			INewAttributeParameterHolder attr) {
		INewAttributeParameterHolder isNotFolder = attr.getOwner().tryFind(context, IS_NOT_FOLDER);
		// Folder status is the negation of the converted IS_NOT_FOLDER value. Without that
		// attribute the condition 1 = 0 is always false, so FOR_ITEM nulls no row and FOR_FOLDER
		// nulls every row.
		return isNotFolder != null ? isFalse(context.getConvertExpression(isNotFolder.getAttribute())) :
				eq(one(), zero());
	}
}
