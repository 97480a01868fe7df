/*
 * Converts attributes whose values are type domain patterns serialized as binary data, narrowing
 * each source pattern to fit the new attribute's pattern. The convert condition selects attributes
 * of chart of characteristic types that exist in the source and whose source pattern is not
 * already a subset of the target pattern. The validator then requires both sides to hold exactly
 * one type, binary. The conversion expression passes the source value to
 * TypeDomainPatternConverterFunction, which is built with the target pattern, and when the owner
 * has an IS_NOT_FOLDER parameter only non-folder rows are converted.
 */
package com._1c.dmf.v8.converters.attributes.typedomainpattern;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.function;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.common.TypeDomainPatternPredicates.isSubset;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_CHARACTERISTIC_TYPES_TYPE;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.TYPE_DOMAIN_PATTERN;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IExpressionAssingable;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.FunctionExpression;
import com._1c.dmf.v8.converters.common.TypeDomainPattern;

import javax.annotation.Nullable;

/**
 * Converts typed binary data according to their type domain patterns.
 */
public class TypeDomainPatternConverter
		implements IAttributeConverter
{
	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// When the source pattern is already a subset of the target, every stored value still
		// fits, so no conversion is asked for.
		return and(
			has(CHART_OF_CHARACTERISTIC_TYPES_TYPE),
			presentInSource(),
			not(
				isSubset(
					fromSource(TYPE_DOMAIN_PATTERN),
					TYPE_DOMAIN_PATTERN)));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// The same checks run on the new attribute and, through fromSource, on its source
		// counterpart, so both must carry a pattern and be single-type binary.
		return and(
			has(TYPE_DOMAIN_PATTERN),
			checkType(),
			fromSource(
				and(
					has(CHART_OF_CHARACTERISTIC_TYPES_TYPE),
					has(TYPE_DOMAIN_PATTERN),
					checkType())));
	}

	private IPredicate<IExpressionAssingable, IComparisonContext> checkType() {
		return and(
			types().isSingleType(),
			types().hasType(DataTypeKind.BINARY));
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
		INewAttributeParameterHolder attr)
	{
		// tryFind may give null; then no folder guard is built and every row is converted.
		final INewAttributeParameterHolder isNotFolder = attr.getOwner().tryFind(context, IS_NOT_FOLDER);
		final Expression attrExpression = fromSource(context, attr).getExpression();

		final FunctionExpression convertTypeDomainFunction =
			function(
				attr.getTypes().getType(DataTypeKind.BINARY),
				false,
				new TypeDomainPatternConverterFunction(
					TYPE_DOMAIN_PATTERN.value(context, attr)),
				attrExpression);

		// For folder rows the source value is copied unchanged, since only non-folder rows are
		// rewritten.
		return isNotFolder == null
			   ? convertTypeDomainFunction
			   : if_(
				   isTrue(context.getConvertExpression(isNotFolder.getAttribute())),
				   then(convertTypeDomainFunction),
				   else_(attrExpression));
	}
}
