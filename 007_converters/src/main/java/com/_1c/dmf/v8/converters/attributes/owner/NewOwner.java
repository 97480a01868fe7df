/*
 * Fills a newly added owner attribute with a default value. Such an attribute has OWNER but no
 * counterpart in the source. The validator ties the attribute's type to how many owners the
 * metadata object has. One owner calls for a single reference type with RefType.ONE. More owners
 * call for a composite type holding UNDEFINED and a reference with RefType.ANY.
 * getConvertExpression makes the same split, returning an undefined value for several owners or an
 * empty reference to the single type's table otherwise.
 */
package com._1c.dmf.v8.converters.attributes.owner;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.gt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.size;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.parameters.Parameters.OWNER;
import static com._1c.dmf.v8.converters.parameters.Parameters.OWNER_COLLECTION;
import static com._1c.dmf.v8.converters.parameters.owner.OwnerCollectionPredicates.mdObjectOwners;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.RefType;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;

import javax.annotation.Nullable;

/**
 * Новый реквизит владельца заполняется пустой ссылкой на единственного владельца,
 * а при нескольких возможных владельцах - неопределенным значением.
 *
 */
public class NewOwner implements IAttributeConverter
{
	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
		getConvertCondition()
	{
		return and(has(OWNER), not(Correlations.presentInSource()));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
		getValidator()
	{
		// Zero owners fail the first check. The two if_ branches test size equal to 1 and size
		// greater than 1, so exactly one of them applies. For example, with 3 owners only the
		// composite-type branch is checked.
		return and(
				owner(gt(size(mdObjectOwners()), value(0))),
				if_(
						owner(eq(size(mdObjectOwners()), value(1))),
						then(
								// один владелец - ссылка конкретного типа
								and(
									types().isSingleType(),
									types().hasType(DataTypeKind.REF),
									eq(types().getType(DataTypeKind.REF).refType(), value(RefType.ONE))))),
				// несколько владельцев - составной тип с неопределенным значением
				if_(
						owner(gt(size(mdObjectOwners()), value(1))),
						then(
								and(
									types().hasType(DataTypeKind.UNDEFINED),
									types().hasType(DataTypeKind.REF),
									eq(types().getType(DataTypeKind.REF).refType(), value(RefType.ANY))))));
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
		// The owner count here comes from OWNER_COLLECTION's getOwners list, not from
		// mdObjectOwners as in the validator. With one owner, getSingleType depends on the
		// validator's single-type check for that case.
		return owner(OWNER_COLLECTION).value(context, parameterHolder).getOwners().size() > 1
				? Expressions.undefinedValue()
				: Expressions.nullRef(parameterHolder.getTypes().getSingleType().getRefTableName());
	}

}
