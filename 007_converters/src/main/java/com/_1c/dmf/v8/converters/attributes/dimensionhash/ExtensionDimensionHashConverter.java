/*
 * Rebuilds the accounting register hash that also covers extension dimensions. It applies to
 * attributes carrying ACCNT_REG_EXT_DIMS_HASH when the plain register dimensions, or the extension
 * dimension kinds and values, differ from the source. Its validator accepts every attribute. The
 * hash is built from three groups in fixed order: unflagged dimensions, then the ordered extension
 * slots from DimensionHashUtils.extDimensionsForHash, then flagged dimensions.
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
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.entities.accounting.Correspondence;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Converter for the accounting register extension dimensions hash attribute.
 *
 */
public class ExtensionDimensionHashConverter implements IAttributeConverter {

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getConvertCondition() {
    // Either change predicate alone triggers conversion. Neither the condition nor the validator
    // checks the owner's kind, although conversion casts the owner to a holder of items.
    return CommonPredicates.and(
        CommonPredicates.has(Parameters.ACCNT_REG_EXT_DIMS_HASH),
        CommonPredicates.or(
            DimensionHashUtils.accntRegDimensionHashChanged(),
            DimensionHashUtils.accntRegExtDimensionHashChanged())
    );
  }

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getValidator() {
    return CommonPredicates.alwaysTrue();
  }

  @Override
  public ConverterPriority getPriority() {
    return ConverterPriority.SECONDARY;
  }

  @Override
  public Expression getConvertExpression(IAttributeComparisonContext context,
      @Nullable Expression argument, INewAttributeParameterHolder attr) {
    // Dimensions belonging to other correspondences are left out of all three groups.
    Correspondence correspondence = Correspondence.getCorrespondence(context, attr);
    // Only the extension slots are marked true in dimHashInfo. accntRegDimensions is called twice
    // because a stream can be consumed only once. Example: dimension A, flagged F and two
    // extension kinds give A, slot 0, slot 1, F.
    return Expressions.dimensionsHash(
        Stream.concat(Stream.concat(
            // First non-accounting flag dimensions
            DimensionHashUtils.accntRegDimensions(context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attr.getOwner(), correspondence)
                .filter(dim -> !DimensionHashUtils.hasAccountingFlag(context, dim))
                .map(dim -> context.getConvertExpression(dim.getAttribute()))
                .map(expression -> Expressions.dimHashInfo(expression, false)),
            // Then ext dimensions
            DimensionHashUtils.extDimensionsForHash(context, attr, correspondence)
                .map(expression -> Expressions.dimHashInfo(expression, true))
        ),
            // Then accounting flag dimensions
            DimensionHashUtils.accntRegDimensions(context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attr.getOwner(), correspondence)
                .filter(dim -> DimensionHashUtils.hasAccountingFlag(context, dim))
                .map(dim -> context.getConvertExpression(dim.getAttribute()))
                .map(expression -> Expressions.dimHashInfo(expression, false))
        ).collect(Collectors.toList()));
  }

}
