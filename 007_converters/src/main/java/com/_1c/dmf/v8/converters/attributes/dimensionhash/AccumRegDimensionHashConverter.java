/*
 * Rebuilds an accumulation register's DimensionHash attribute from its hashed dimensions. It
 * applies when three things hold: the owner is an accumulation register, the attribute carries the
 * hash parameter, and the hashed dimensions, or their converted expressions, differ from the
 * source. The validator requires a single numeric type and at least one owner item that is both a
 * register dimension and marked hashed. It also requires a source hash attribute whenever a source
 * counterpart is correlated.
 */
package com._1c.dmf.v8.converters.attributes.dimensionhash;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Converter for <code>AccumulationRegister.DimensionHash</code> attribute.
 *
 */
public class AccumRegDimensionHashConverter implements IAttributeConverter {

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getConvertCondition() {
    return CommonPredicates.and(
        CommonPredicates.owner(CommonPredicates.has(Parameters.ACCUM_REG)),
        CommonPredicates.has(Parameters.DIMENSION_HASH),
        DimensionHashUtils.accumRegDimensionHashChanged());
  }

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getValidator() {
    return CommonPredicates.and(
        CommonPredicates.types().isSingleType(),
        CommonPredicates.types().hasType(DataTypeKind.NUMERIC),
        CommonPredicates.owner(CommonPredicates.hasItem(
            CommonPredicates.and(
                CommonPredicates.has(Parameters.ACCUM_REG_DIMENSION),
                CommonPredicates.has(Parameters.DIMENSION_HASHED)))),
        CommonPredicates.if_(
            Correlations.presentInSource(),
            CommonPredicates.then(Correlations.fromSource(
                CommonPredicates.has(Parameters.DIMENSION_HASH))))
    );
  }

  @Override
  public ConverterPriority getPriority() {
    return ConverterPriority.SECONDARY;
  }

  @Override
  public Expression getConvertExpression(IAttributeComparisonContext context,
      @Nullable Expression argument, INewAttributeParameterHolder attr) {
    // A null argument stops the conversion with a NullPointerException before any hash expression
    // is built.
    Preconditions.checkNotNull(argument, "argument must not be null");
    // Hashed dimensions enter in the owner's item order, each as its converted expression marked
    // false in dimHashInfo. No correspondence filter or accounting-flag grouping applies here.
    return Expressions.dimensionsHash(
        DimensionHashUtils.accumnRegHashedDimensions(
            context,
            (IParameterHolderWithItems<IAttributeParameterHolder>) attr.getOwner())
            .stream()
            .map(IAttributeParameterHolder::getAttribute)
            .map(attribute -> Expressions.dimHashInfo(
                context.getConvertExpression(attribute), false))
            .collect(Collectors.toList()));
  }

}
